# Common part of the launchers, sourced by each: runs a tool's main class on the build output
# (target/classes and target/lib, from "mvn -B package") with the server installation SOA_HOME
# (the stand-in in stubs/soa_home unless the environment names one), its configuration and the
# shipped log settings. $JAVA_OPTS comes after these, so a user can point any of them elsewhere.

ROOT=$(cd "$(dirname "$0")/.." && pwd)
SOA_HOME=${SOA_HOME:-$ROOT/stubs/soa_home}

run_tool() {
    main=$1
    shift
    exec java -cp "$ROOT/target/classes:$ROOT/target/lib/*" \
        -DSOA_HOME="$SOA_HOME" \
        -Dhpsoa.config.properties="$SOA_HOME/conf/configuration.properties" \
        -Dlog4j.configuration="file:$ROOT/target/classes/log4j.properties" \
        $JAVA_OPTS "$main" "$@"
}
