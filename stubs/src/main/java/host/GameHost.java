// Stand-in (stubs/) for NeoForge's loader and the game: it loads the mods, starts the game with a world file
// and runs each line of standard input as a console command.
package host;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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

public final class GameHost {
    private final Path dir;
    public final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<ModConfig, FileTime> configTimes = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private GameHost(Path dir) { this.dir = dir; }

    public static void main(String[] args) throws Exception {
        GameHost host = start(Path.of(""), args.length > 0 ? Path.of(args[0]) : null);
        CommandSourceStack console = new CommandSourceStack(4, System.out::println);
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) host.execute(in.nextLine(), console);
    }

    /** Loads the mods (dir holds mods/ and config/), then starts the game with world, if any. */
    public static GameHost start(Path dir, Path world) throws Exception {
        GameHost host = new GameHost(dir);
        Map<Path, CommentedConfig> files = MixinHost.modFiles(dir);
        Map<String, Path> fileById = new LinkedHashMap<>();
        // Of two files with the same mod id, the first found is loaded.
        files.forEach((file, toml) -> toml.<List<Config>>get("mods").forEach(mod -> fileById.putIfAbsent(mod.get("modId"), file)));
        LoadingModList.set(new LoadingModList(fileById));
        fileById.keySet().forEach(id -> host.mods.put(id, new ModContainer(BusBuilder.builder().build(), new ArrayList<>())));

        IEventBus gameBus = BusBuilder.builder().build();
        for (Path file : new LinkedHashSet<>(fileById.values())) {
            try (Stream<Path> paths = Files.walk(MixinHost.root(file))) {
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
                        type.getConstructor(IEventBus.class, ModContainer.class).newInstance(container.eventBus(), container);
                    }
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null) {
                        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? host.mods.get(subscriber.modid()).eventBus() : gameBus).register(type);
                    }
                }
            }
        }
        ModList.set(new ModList(fileById.keySet()));
        host.readChangedConfigs();
        host.mods.values().forEach(mod -> mod.eventBus().post(new FMLCommonSetupEvent()));

        DataFixers.optimize(Set.of("level", "chunk", "entity", "player", "item_stack")).join();
        if (world != null) {
            Set<String> ids = new LinkedHashSet<>();
            TagParser.parseTag(Files.readString(world), ids::add);
            ids.forEach(id -> bakeCube());
        }
        gameBus.post(new RegisterCommandsEvent(host.dispatcher));
        return host;
    }

    /** Reads again each config file changed since it was read, then runs the line. */
    public int execute(String line, CommandSourceStack source) throws Exception {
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

    /** The 6 faces of a full cube, each with the positions of its 4 corners. */
    private static void bakeCube() {
        for (int face = 0; face < 6; face++) {
            int[] vertices = new int[12];
            for (int i = 0; i < 12; i++) {
                int corner = i / 3;
                int axis = (i % 3 - face / 2 + 3) % 3; // 0: the axis the face looks along
                vertices[i] = Float.floatToRawIntBits(axis == 0 ? face % 2 : axis == 1 ? corner / 2 : (corner + 1) / 2 % 2);
            }
            new BakedQuad(vertices);
        }
    }
}
