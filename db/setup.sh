#!/usr/bin/env bash
# instaleaza si porneste MariaDB (in locul serverului MySQL), apoi creeaza baza de date librarie
set -e
cd "$(dirname "$0")"
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
/etc/init.d/mariadb start
# root accepta prin TCP parola scrisa in DataBaseConnection, iar prin socket ramane logarea locala
mariadb -u root <<'SQL'
ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('******') OR unix_socket;
CREATE DATABASE IF NOT EXISTS librarie;
SQL
mariadb -u root librarie < librarie.sql
