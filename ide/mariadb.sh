#!/bin/bash
# The sample's database: a private MariaDB (Debian's mariadb-server) on 127.0.0.1:3306, its data in target/mariadb (or the folder
# given), with the database `demo` and its user demo/demo that the sample's data source `demo` names. Exits 0 if it already runs.
# Usage: ide/mariadb.sh [datadir] starts it; ide/mariadb.sh status [datadir] tells whether it runs; ide/mariadb.sh stop [datadir]
set -euo pipefail
cd "$(dirname "$0")/.."
CMD=start; case "${1:-}" in status|stop) CMD=$1; shift;; esac
DATA=$(realpath -m "${1:-target/mariadb}"); SOCK=$DATA/mariadb.sock
running() { mariadb-admin --no-defaults -h127.0.0.1 -P3306 -udemo -pdemo ping >/dev/null 2>&1; }
case $CMD in
	status) running; exit;;
	stop) [ ! -S $SOCK ] || mariadb-admin --no-defaults --socket=$SOCK -uroot shutdown; exit;;
esac
running && exit 0
mkdir -p $DATA; [ -d $DATA/mysql ] || mariadb-install-db --no-defaults --user=root --datadir=$DATA --skip-test-db >$DATA.install.log 2>&1
setsid /usr/sbin/mariadbd --no-defaults --user=root --datadir=$DATA --socket=$SOCK --pid-file=$DATA/mariadb.pid \
	--bind-address=127.0.0.1 --port=3306 --character-set-server=utf8mb4 --log-error=$DATA/error.log </dev/null >/dev/null 2>&1 &
for i in $(seq 60); do mariadb-admin --no-defaults --socket=$SOCK -uroot ping >/dev/null 2>&1 && break; sleep 1; done
mariadb --no-defaults --socket=$SOCK -uroot -e "CREATE DATABASE IF NOT EXISTS demo CHARACTER SET utf8mb4;
	CREATE USER IF NOT EXISTS 'demo'@'127.0.0.1' IDENTIFIED BY 'demo'; GRANT ALL ON demo.* TO 'demo'@'127.0.0.1';
	CREATE USER IF NOT EXISTS 'demo'@'localhost' IDENTIFIED BY 'demo'; GRANT ALL ON demo.* TO 'demo'@'localhost';"
running
