#!/usr/bin/env bash
# One-time local setup, run as root (README and .ci/run): starts MariaDB, creates the user of the
# service and its tests (sync, password syncpw, on localhost), the service's database syncdb and the
# remote stand-in's database sync_remote, and loads schema.sql into both.
set -euo pipefail
cd "$(dirname "$0")"
service mariadb start
mysql -u root <<'SQL'
CREATE USER IF NOT EXISTS 'sync'@'localhost' IDENTIFIED BY 'syncpw';
GRANT ALL PRIVILEGES ON *.* TO 'sync'@'localhost';
CREATE DATABASE IF NOT EXISTS syncdb;
CREATE DATABASE IF NOT EXISTS sync_remote;
SQL
mysql -u root syncdb < schema.sql
mysql -u root sync_remote < schema.sql
