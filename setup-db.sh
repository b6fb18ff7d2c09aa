#!/bin/bash
# Starts PostgreSQL 15 (Debian's cluster 15 main) and creates the role and the database backend,
# each only when absent, so it can run twice. Run as root.
set -euo pipefail

pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start

su postgres -c "psql -q -v ON_ERROR_STOP=1 -v name=backend" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'name', :'name')
	WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'name') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'name', :'name')
	WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'name') \gexec
SQL
