#!/bin/bash
# Installs and starts MariaDB and PostgreSQL with PostGIS for the database tests, with user molap,
# password molap and a database molap on each. Safe to run twice.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get -o DPkg::Lock::Timeout=600 update
apt-get -o DPkg::Lock::Timeout=600 install -y mariadb-server postgresql postgresql-15-postgis-3

service mariadb start
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS molap;
CREATE USER IF NOT EXISTS 'molap'@'localhost' IDENTIFIED BY 'molap';
CREATE USER IF NOT EXISTS 'molap'@'127.0.0.1' IDENTIFIED BY 'molap';
GRANT ALL ON molap.* TO 'molap'@'localhost';
GRANT ALL ON molap.* TO 'molap'@'127.0.0.1';
SQL

service postgresql start
cd /tmp
su postgres -c psql <<'SQL'
SELECT 'CREATE USER molap PASSWORD ''molap''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'molap')\gexec
SELECT 'CREATE DATABASE molap OWNER molap' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'molap')\gexec
\c molap
CREATE EXTENSION IF NOT EXISTS postgis;
SQL
