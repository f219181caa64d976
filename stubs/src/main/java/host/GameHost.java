// Stand-in (stubs/) for NeoForge's launcher, loader and the game. As a Java agent and mixin service it applies
// the mods' mixins to the game's classes, on the CLIENT side; its main loads the mods, starts the game with a
// world file and runs each line of standard input as a console command.
package host;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.TagParser;
import net.minecraft.util.datafix.DataFixers;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class GameHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** Static: the mixin service and the property service are two instances. */
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();

    private Path dir;
    public final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<ModConfig, FileTime> configTimes = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // The side is fixed to CLIENT here; NeoForge sets it from the distribution actually
        // running.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (CommentedConfig toml : modFiles(Path.of("")).values()) {
            for (Config mixins : toml.<List<Config>>getOrElse("mixins", List.of())) Mixins.addConfiguration(mixins.get("config"));
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, Phase.INIT);
        gotoPhase.invoke(null, Phase.DEFAULT);
        IMixinTransformer transformer = ((GameHost) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> old, ProtectionDomain domain, byte[] bytes) {
                boolean game = name != null && name.startsWith("net/minecraft/");
                return game ? transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes) : null;
            }
        });
    }

    public static void main(String[] args) throws Exception {
        GameHost host = start(Path.of(""), args.length > 0 ? Path.of(args[0]) : null);
        CommandSourceStack console = new CommandSourceStack(4, System.out::println);
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) host.execute(in.nextLine(), console);
    }

    /** dir holds mods/ and config/; world may be null. */
    public static GameHost start(Path dir, Path world) throws Exception {
        GameHost host = new GameHost();
        host.dir = dir;
        Map<Path, CommentedConfig> files = modFiles(dir);
        Map<String, Path> fileById = new LinkedHashMap<>();
        // Of two files with the same mod id, the first found is loaded.
        files.forEach((file, toml) -> toml.<List<Config>>get("mods").forEach(mod -> fileById.putIfAbsent(mod.get("modId"), file)));
        LoadingModList.set(new LoadingModList(fileById));
        fileById.keySet().forEach(id -> host.mods.put(id, new ModContainer(BusBuilder.builder().build(), new ArrayList<>())));

        IEventBus gameBus = BusBuilder.builder().build();
        for (Path file : new LinkedHashSet<>(fileById.values())) {
            try (Stream<Path> paths = Files.walk(root(file))) {
                for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    // Read from the bytes: no mixin class may be loaded.
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_CODE);
                    if (node.visibleAnnotations == null
                            || node.visibleAnnotations.stream().noneMatch(a -> a.desc.startsWith("Lnet/neoforged/fml/common/"))) continue;
                    Class<?> type = Class.forName(node.name.replace('/', '.'));
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null) {
                        ModContainer container = host.mods.get(mod.value());
                        // Only an (IEventBus, ModContainer) constructor is accepted; NeoForge also
                        // takes a no-argument one or other combinations, such as one with Dist.
                        type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.eventBus(), container);
                    }
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    // The subscriber's dist filter is not read, so it registers on either side.
                    // NeoForge, by contrast, skips subscribers whose value() excludes the running
                    // dist.
                    if (subscriber != null) {
                        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? host.mods.get(subscriber.modid()).eventBus() : gameBus).register(type);
                    }
                }
            }
        }
        ModList.set(new ModList(fileById.keySet()));
        host.readChangedConfigs();
        host.mods.values().forEach(mod -> mod.eventBus().post(new FMLCommonSetupEvent()));

        DataFixers.optimize(Set.of("level", "chunk", "entity")).join();
        if (world != null) {
            Set<String> ids = new LinkedHashSet<>();
            TagParser.parseTag(Files.readString(world), ids::add);
            ids.forEach(id -> bakeCube());
        }
        gameBus.post(new RegisterCommandsEvent(host.dispatcher));
        return host;
    }

    public int execute(String line, CommandSourceStack source) throws Exception {
        // Config files are rechecked only when a command runs, by modification time; NeoForge
        // watches the files and reloads them on change.
        readChangedConfigs();
        return dispatcher.execute(line, source);
    }

    private void readChangedConfigs() throws Exception {
        for (ModContainer mod : mods.values()) {
            for (ModConfig config : mod.configs()) {
                Path file = dir.resolve("config").resolve(config.fileName());
                if (Files.exists(file) && Files.getLastModifiedTime(file).equals(configTimes.get(config))) continue;
                boolean first = !configTimes.containsKey(config);
                config.getSpec().load(file);
                configTimes.put(config, Files.getLastModifiedTime(file));
                mod.eventBus().post(first ? new ModConfigEvent.Loading(config) : new ModConfigEvent.Reloading(config));
            }
        }
    }

    /** The mod files (class-path folders or jars, then dir/mods/*.jar) with their mods.toml. */
    private static Map<Path, CommentedConfig> modFiles(Path dir) throws Exception {
        List<Path> files = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            String spec = url.toString();
            files.add(spec.startsWith("jar:") ? Path.of(new URL(spec.substring(4, spec.indexOf("!/"))).toURI())
                    : Path.of(url.toURI()).getParent().getParent());
        }
        if (Files.isDirectory(dir.resolve("mods"))) {
            try (Stream<Path> jars = Files.list(dir.resolve("mods"))) {
                jars.filter(jar -> jar.toString().endsWith(".jar")).sorted().forEach(files::add);
            }
        }
        Map<Path, CommentedConfig> mods = new LinkedHashMap<>();
        for (Path file : files) mods.put(file, new TomlParser().parse(Files.readString(root(file).resolve(MODS_TOML))));
        return mods;
    }

    private static Path root(Path file) throws IOException {
        return Files.isDirectory(file) ? file : FileSystems.newFileSystem(file).getPath("/");
    }

    /** A full cube: 6 faces of 4 corner positions. */
    private static void bakeCube() {
        for (int face = 0; face < 6; face++) {
            int[] vertices = new int[12];
            for (int i = 0; i < 12; i++) {
                int axis = (i % 3 - face / 2 + 3) % 3; // 0: the axis the face looks along; i / 3: the corner
                vertices[i] = Float.floatToRawIntBits(axis == 0 ? face % 2 : axis == 1 ? i / 6 : (i / 3 + 1) / 2 % 2);
            }
            new BakedQuad(vertices);
        }
    }

    public String getName() { return "FuriaMemory host"; }
    public boolean isValid() { return true; }
    public IClassProvider getClassProvider() { return this; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public List<String> getPlatformAgents() { return List.of(); }
    public ContainerHandleVirtual getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public InputStream getResourceAsStream(String name) { return ClassLoader.getSystemResourceAsStream(name); }

    public URL[] getClassPath() { return new URL[0]; }
    public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name); }
    public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, ClassLoader.getSystemClassLoader()); }
    public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }

    public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true, 0); }
    public ClassNode getClassNode(String name, boolean transform) throws IOException { return getClassNode(name, transform, 0); }

    public ClassNode getClassNode(String name, boolean transform, int flags) throws IOException {
        ClassNode node = new ClassNode();
        new ClassReader(name).accept(node, flags);
        return node;
    }

    private record Key(String name) implements IPropertyKey {
    }

    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
    public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) PROPERTIES.getOrDefault(key, defaultValue); }
    public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(PROPERTIES.getOrDefault(key, defaultValue), null); }
}
