#!/usr/bin/env bash
# Installs (when missing) and starts the servers the project uses, all on loopback:
# Redis, MariaDB (database and user from src/main/resources/bos.properties, schema loaded) and
# RabbitMQ. Safe to run again. Needs root.
set -euo pipefail
cd "$(dirname "$0")"

prop() { sed -n "s/^$1=//p" src/main/resources/bos.properties; }

missing=()
command -v redis-server >/dev/null || missing+=(redis-server)
command -v mariadbd >/dev/null || missing+=(mariadb-server)
command -v rabbitmq-server >/dev/null || missing+=(rabbitmq-server)
mkdir -p /etc/rabbitmq
cat > /etc/rabbitmq/rabbitmq-env.conf <<'CONF'
NODE_IP_ADDRESS=127.0.0.1
export ERL_EPMD_ADDRESS=127.0.0.1
SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
CONF
if [ ${#missing[@]} -gt 0 ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q -o Dpkg::Options::=--force-confold --no-install-recommends "${missing[@]}" mariadb-client redis-tools
fi

# Redis
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi

# MariaDB
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start || { mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &); }
fi
for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
db=$(prop db.url); db=${db##*/}; user=$(prop db.user); pass=$(prop db.password)
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$pass';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$pass';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
SQL
mariadb -uroot "$db" < src/main/resources/schema.sql

# RabbitMQ
if ! rabbitmqctl status >/dev/null 2>&1; then
    service rabbitmq-server start || rabbitmq-server -detached
fi
for i in $(seq 1 60); do rabbitmqctl status >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl status >/dev/null
echo "servers: redis, mariadb, rabbitmq running"
