#!/bin/sh
# Starts the servers the appenders talk to, all on loopback: ZooKeeper (2181) and the Kafka 0.8.2.2
# broker (9092) from the Maven jars, and Debian's redis-server as a one-node cluster (7000); then
# creates the topics weblog and servicelog and waits for their leaders. A server that already listens is left alone.
set -e
cd "$(dirname "$0")/.."
mvn -q dependency:copy-dependencies
run=$PWD/target/services
mkdir -p "$run"

up() { bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null; }
registered() { bash -c 'exec 3<>/dev/tcp/127.0.0.1/2181; echo dump >&3; cat <&3' 2> /dev/null | grep -q /brokers/ids/; }
clustered() { redis-cli -p 7000 cluster info | grep -q cluster_state:ok; }
topics() { java -cp "target/dependency/*" kafka.admin.TopicCommand --zookeeper 127.0.0.1:2181 "$@" 2> /dev/null; }
leaders() { [ "$(topics --describe | grep -cE 'Topic: (weblog|servicelog)\s+Partition: 0\s+Leader: [0-9]')" = 2 ]; }
await() {
	name=$1; shift; i=0
	until "$@"; do
		i=$((i + 1)); [ $i -le 60 ] || { echo "$name did not start, see $run" >&2; exit 1; }
		sleep 1
	done
}

if ! up 2181; then
	printf 'dataDir=%s/zookeeper\nclientPort=2181\nclientPortAddress=127.0.0.1\n' "$run" > "$run/zookeeper.properties"
	nohup java -cp "target/dependency/*" org.apache.zookeeper.server.ZooKeeperServerMain "$run/zookeeper.properties" \
		> "$run/zookeeper.log" 2>&1 < /dev/null &
	await ZooKeeper up 2181
fi

if ! up 9092; then
	printf 'broker.id=0\nport=9092\nhost.name=127.0.0.1\nlog.dirs=%s/kafka-logs\nzookeeper.connect=127.0.0.1:2181\n' "$run" > "$run/kafka.properties"
	nohup java -cp "target/dependency/*" kafka.Kafka "$run/kafka.properties" > "$run/kafka.log" 2>&1 < /dev/null &
fi
await Kafka registered

if ! command -v redis-server > /dev/null; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y redis-server < /dev/null
fi
if ! up 7000; then
	rm -rf "$run/redis" && mkdir -p "$run/redis"
	redis-server --port 7000 --bind 127.0.0.1 --cluster-enabled yes --dir "$run/redis" --save "" --appendonly no \
		--daemonize yes --logfile "$run/redis.log"
	await Redis up 7000
	redis-cli -p 7000 cluster addslotsrange 0 16383
fi
await "Redis cluster" clustered

have=$(topics --list)
for topic in weblog servicelog; do
	echo "$have" | grep -qx "$topic" || topics --create --topic "$topic" --partitions 1 --replication-factor 1
done
await "topic leaders" leaders
