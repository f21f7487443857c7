/*
 * Typed settings tree that ConfigLoader reads from and writes back to a HOCON file. Each nested
 * record is a section, and each component is a key named by its @SerialiseAs value or else its own
 * name. Leaf values fall back to their @Default when the key is missing, @Min bounds are checked
 * on load, and @Comment text is written above a key when save first adds it. Sections themselves
 * are built from their children whether or not their key exists, so a missing section loads
 * entirely from its leaves' defaults.
 */
package net.pelbevo.got2.velocityDocker;

import java.util.List;
import java.util.Map;

import net.pelbevo.got2.velocityDocker.ConfigLoader.Comment;
import net.pelbevo.got2.velocityDocker.ConfigLoader.Default;
import net.pelbevo.got2.velocityDocker.ConfigLoader.Min;
import net.pelbevo.got2.velocityDocker.ConfigLoader.SerialiseAs;

/**
 * Root of the tree; ServerManager receives the servers section.
 */
public record Config(
        @Default @Comment("Settings for server registration")                                                          Servers servers,
        @SerialiseAs("auto-reconnect") @Default                                                                         AutoReconnect autoReconnect,
        @Default @Comment("Settings for Docker Compose deployments with /deploy")                                       Compose compose
) {
    public record Servers(
            @Default(bool = true)                                                                             Boolean enable,
            @SerialiseAs("ping-passthrough") @Default @Comment("Weather pings should be passed through to backend servers") Boolean pingPassthrough,
            @SerialiseAs("polling-interval") @Default(integer = 5) @Min(1) @Comment("How often (in seconds) to check server status") Integer pollingInterval,
            Providers providers
    ) {
        public record Providers(
                Velocity velocity,
                Docker docker,
                Kubernetes kubernetes
        ) {
            public record Velocity(
                    @Default(bool = true) @Comment("""
                    Weather to include servers registered manually or via other plugins.
                    Note: This does not prevent servers from being registered with the proxy if disabled
                    """) Boolean enable
            ) {}

            public record Docker(
                    @Default(bool = true) @Comment("Weather to enable Docker label-based config")       Boolean enable,
                    @Default(string = "velocity") @Comment("Network to connect to backend servers with") String network,
                    @SerialiseAs("polling-interval") @Default(integer = 5) @Min(1) @Comment("How often (in seconds) to check for new containers") Integer pollingInterval
            ) {}

            public record Kubernetes(
                    @Default @Comment("Weather to look for servers with Kubernetes CRD") Boolean enable
            ) {}
        }
    }

    public record AutoReconnect(
        @Default @Comment("""
                Weather to automatically reconnect players when Velocity shuts down.
                Velocity must be configured to accept transfers.
                """) Boolean enable,
        @Default @Comment("Inform players before reconnection, delay should be greater than 0 if enabled") Warning warning,
        @Default(integer = 30) @Min(0) @Comment("Delay (in seconds) before reconnecting players, set to 0 to disable") Integer delay,
        @Default(bool = true) @SerialiseAs("reconnection-message") @Comment("Weather a message should be sent after reconnecting") Boolean reconnectionMessage
    ) {
       public record Warning(
               @Default(bool = true) @Comment("Weather a message should be sent before reconnecting")  Boolean message,
               @Default @Comment("Weather to display a title before reconnection")                     Boolean title
       ) {}
    }

    public record Compose(
            @Default @Comment("Weather to enable Docker Compose features")                                                   Boolean enable,
            @SerialiseAs("stack-prefix") @Default(string = "velocity") @Comment("Prefix for created stacks")                 String stackPrefix,
            @SerialiseAs("log-output") @Default @Comment("Show output from created servers in Velocity's log")               Boolean logOutput,
            @SerialiseAs("remove-on-shutdown") @Default(bool = true) @Comment("""
                    Remove all stacks on proxy shutdown
                    If this is set to false there will likely be stack name collisions
                    """)                                Boolean removeOnShutdown,
            @SerialiseAs("polling-interval") @Default(integer = 5) @Comment("How often (in seconds) to check for exited containers labeled velocity.compose.autoremove=true") Integer pollingInterval,
            @Default(strings = {"docker", "compose"}) @Min(1) @Comment("Docker compose command, should be either docker compose or docker-compose") List<String> command,
            @SerialiseAs("extra-variables") @Default(stringMap = @Default.StringEntry(key = "DIR", value = "/srv/velocity/plugins/velocity-docker/compose/${VELOCITY_TYPE}/${VELOCITY_TEMPLATE}")) @Comment("""
                    Extra variables which can be used within docker compose files
                    Variables provided by Velocity Docker Integration can be substituted in by using the ${VARIABLE} syntax
                    The provided variables can be seen on the wiki
                    """) Map<String, String> extraVariables
    ) {}
}
