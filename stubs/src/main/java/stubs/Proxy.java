// Stand-in for the proxy, a host program not served here: it loads the plug-in from plugins/, fires
// the events it listens to and takes lines from standard input. A plain stand-in, no game traffic.
package stubs;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.event.proxy.server.ServerRegisteredEvent;
import com.velocitypowered.api.event.proxy.server.ServerUnregisteredEvent;
import com.velocitypowered.api.network.HandshakeIntent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.title.Title;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.hocon.HoconConfigurationLoader;

/**
 * Its settings, proxy.conf in the working folder: servers { lobby = "127.0.0.1:30066" },
 * try = [lobby] and forced-hosts { "lobby.example.com" = [lobby] }. Everything it is told or sends
 * to players goes to one print stream.
 */
public class Proxy implements ProxyServer, CommandManager, ProxyConfig {
    private final Path dir;
    private final PrintStream out;
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(8);
    private final List<String> attemptConnectionOrder;
    private final Map<String, List<String>> forcedHosts = new LinkedHashMap<>();
    public final CommandSource console = new Connection("console", null, null, null);

    public Proxy(Path dir, PrintStream out) throws IOException {
        this.dir = dir;
        this.out = out;
        ConfigurationNode settings = HoconConfigurationLoader.builder().path(dir.resolve("proxy.conf")).build().load();
        settings.node("servers").childrenMap().forEach((name, node) -> {
            InetSocketAddress address = address(node.getString());
            registerServer(new ServerInfo(name.toString(), new InetSocketAddress(address.getHostString(), address.getPort())));
        });
        attemptConnectionOrder = strings(settings.node("try"));
        settings.node("forced-hosts").childrenMap().forEach((host, names) -> forcedHosts.put(host.toString(), strings(names)));
    }

    private static List<String> strings(ConfigurationNode node) {
        return node.childrenList().stream().map(ConfigurationNode::getString).toList();
    }

    private static InetSocketAddress address(String hostAndPort) {
        int colon = hostAndPort.lastIndexOf(':');
        return InetSocketAddress.createUnresolved(hostAndPort.substring(0, colon), Integer.parseInt(hostAndPort.substring(colon + 1)));
    }

    static String plain(Component component) {
        StringBuilder text = new StringBuilder(component instanceof TextComponent textComponent ? textComponent.content() : "");
        component.children().forEach(child -> text.append(plain(child)));
        return text.toString();
    }

    /** Constructs the plug-in with the proxy, a logger and its data folder, and initialises it. */
    public Object load(Class<?> main) throws ReflectiveOperationException {
        String id = main.getAnnotation(Plugin.class).id();
        Logger logger = Logger.getLogger(id);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + id + "] " + record.getLevel() + ": " + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        // The first public constructor is taken and any parameter that is not a Logger or a Path
        // gets this proxy, unlike Velocity, which builds the @Inject constructor through Guice and
        // injects by type, such as a PluginContainer or an EventManager.
        Constructor<?> constructor = main.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            arguments[i] = type == Logger.class ? logger : type == Path.class ? dir.resolve("plugins").resolve(id) : this;
        }
        Object plugin = constructor.newInstance(arguments);
        listeners.add(plugin);
        // ProxyInitializeEvent goes out once per loaded plug-in, to every listener loaded so far,
        // whereas Velocity fires it once after all plug-ins are loaded.
        fire(new ProxyInitializeEvent());
        return plugin;
    }

    /** Calls every @Subscribe method that takes this event, on the calling thread. */
    public void fire(Object event) {
        // Handlers run in list and getMethods order and the @Subscribe order, which Velocity uses
        // to sort handlers, is ignored; only plug-in main objects are listeners here.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    out.println("Error handling " + event.getClass().getSimpleName());
                    e.getCause().printStackTrace(out);
                }
            }
        }
    }

    public void command(CommandSource source, String line) {
        try {
            dispatcher.execute(line, source);
        } catch (RuntimeException e) {
            out.println(e);
        }
    }

    public void suggest(CommandSource source, String partialLine) {
        out.println("suggestions: " + String.join(", ", dispatcher.suggest(partialLine, source)));
    }

    /** The proxy's own choice is the first server of the try list that it has. */
    public Player join(String name, String hostAndPort, Set<String> permissions, HandshakeIntent intent) {
        Connection player = new Connection(name, address(hostAndPort), permissions, intent);
        players.add(player);
        fire(new PostLoginEvent(player));
        // The initial server comes only from the try list and no connection is attempted, whereas
        // Velocity first looks up the forced hosts for the player's virtual host and moves on to
        // the next server when connecting fails.
        PlayerChooseInitialServerEvent event = new PlayerChooseInitialServerEvent(player,
                attemptConnectionOrder.stream().map(servers::get).filter(Objects::nonNull).findFirst().orElse(null));
        fire(event);
        player.server = event.getInitialServer().orElse(null);
        out.println(name + " joined " + (player.server == null ? "no server" : player.server.getServerInfo().getName()));
        return player;
    }

    public void ping(String hostAndPort) {
        ProxyPingEvent event = new ProxyPingEvent(new Connection(null, address(hostAndPort), null, HandshakeIntent.STATUS), new ServerPing(Component.text("A Velocity Server")));
        fire(event);
        out.println("ping answer: " + plain(event.getPing().getDescriptionComponent()));
    }

    public void shutdown() {
        fire(new ProxyShutdownEvent());
        executor.shutdownNow();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return players;
    }

    @Override
    public Collection<RegisteredServer> getAllServers() {
        return List.copyOf(servers.values());
    }

    /** The registered events are fired on another thread, as the proxy does. */
    @Override
    public RegisteredServer registerServer(ServerInfo info) {
        RegisteredServer server = new Server(info);
        // Names are compared case-sensitively here, where Velocity lowers them first, so Lobby and
        // lobby are two servers in this stub.
        RegisteredServer existing = servers.putIfAbsent(info.getName(), server);
        if (existing != null && !existing.getServerInfo().equals(info)) throw new IllegalArgumentException("Server " + info.getName() + " is already registered at another address");
        if (existing != null) return existing;
        executor.execute(() -> fire(new ServerRegisteredEvent(server)));
        return server;
    }

    @Override
    public void unregisterServer(ServerInfo info) {
        RegisteredServer server = servers.get(info.getName());
        // An unknown name or a differing address is silently ignored here, while Velocity throws
        // IllegalArgumentException in both cases.
        if (server != null && server.getServerInfo().equals(info) && servers.remove(info.getName(), server)) {
            executor.execute(() -> fire(new ServerUnregisteredEvent(server)));
        }
    }

    /** Tasks run on a thread pool; a failing repeated task is printed and runs again. */
    @Override
    public Scheduler getScheduler() {
        return (plugin, task) -> new Scheduler.TaskBuilder() {
            private long repeat;

            @Override
            public Scheduler.TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public void schedule() {
                Runnable printed = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace(out);
                    }
                };
                if (repeat > 0) executor.scheduleAtFixedRate(printed, 0, repeat, TimeUnit.MILLISECONDS);
                else executor.execute(printed);
            }
        };
    }

    @Override
    public ProxyConfig getConfiguration() {
        return this;
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public void register(BrigadierCommand command) {
        dispatcher.register(command.getNode());
    }

    @Override
    public List<String> getAttemptConnectionOrder() {
        return attemptConnectionOrder;
    }

    @Override
    public Map<String, List<String>> getForcedHosts() {
        return forcedHosts;
    }

    /** A server answers a ping when something listens at its address. */
    private record Server(ServerInfo getServerInfo) implements RegisteredServer {
        @Override
        public CompletableFuture<ServerPing> ping() {
            // Only a TCP connect with a one-second timeout is made and the description is built
            // from the name, whereas Velocity sends a status request and returns the server's own
            // answer.
            return CompletableFuture.supplyAsync(() -> {
                try (Socket socket = new Socket()) {
                    InetSocketAddress address = getServerInfo.getAddress();
                    socket.connect(new InetSocketAddress(address.getHostString(), address.getPort()), 1000);
                    return new ServerPing(Component.text("Server " + getServerInfo.getName()));
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            });
        }
    }

    /** A player, the console (which holds every permission), or a status ping's connection. */
    private final class Connection implements Player {
        private final String name;
        private final InetSocketAddress virtualHost;
        private final Set<String> permissions;
        private final HandshakeIntent intent;
        private RegisteredServer server;

        private Connection(String name, InetSocketAddress virtualHost, Set<String> permissions, HandshakeIntent intent) {
            this.name = name;
            this.virtualHost = virtualHost;
            this.permissions = permissions;
            this.intent = intent;
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            out.println(name + ": " + plain(message));
        }

        @Override
        public void showTitle(Title title) {
            out.println(name + " title: " + plain(title.title()) + " / " + plain(title.subtitle()));
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server).map(current -> () -> current);
        }

        @Override
        public void transferToHost(InetSocketAddress address) {
            // Only printed here; no transfer packet reaches a client as it does in Velocity.
            out.println(name + " transferred to " + address.getHostString() + ":" + address.getPort());
        }

        @Override
        public Optional<InetSocketAddress> getVirtualHost() {
            return Optional.ofNullable(virtualHost);
        }

        @Override
        public HandshakeIntent getHandshakeIntent() {
            return intent;
        }
    }

    /**
     * Loads plugins/*.jar (main class from velocity-plugin.json), then reads lines: "/<command>" as
     * the console, "suggest <partial command>", "join <name> <host:port> [permission,...] [transfer]",
     * "ping <host:port>" and "shutdown".
     */
    public static void main(String[] args) throws Exception {
        Proxy proxy = new Proxy(Path.of(""), System.out);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("plugins"), "*.jar")) {
            for (Path jar : jars) {
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Proxy.class.getClassLoader());
                String main = JsonParser.parseString(new String(loader.getResourceAsStream("velocity-plugin.json").readAllBytes())).getAsJsonObject().get("main").getAsString();
                proxy.load(loader.loadClass(main));
            }
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split(" +");
            switch (words[0]) {
                case "suggest" -> proxy.suggest(proxy.console, line.replaceFirst("^\\s*suggest ?", ""));
                case "join" -> proxy.join(words[1], words[2], Set.of(words.length > 3 ? words[3].split(",") : new String[0]),
                        List.of(words).contains("transfer") ? HandshakeIntent.TRANSFER : HandshakeIntent.LOGIN);
                case "ping" -> proxy.ping(words[1]);
                case "shutdown" -> {
                    proxy.shutdown();
                    System.exit(0);
                }
                default -> {
                    if (line.startsWith("/")) proxy.command(proxy.console, line.substring(1));
                    else if (!line.isBlank()) System.out.println("unknown line: " + line);
                }
            }
        }
    }
}
