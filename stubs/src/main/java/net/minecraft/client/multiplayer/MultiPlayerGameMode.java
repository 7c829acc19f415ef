// Stand-in for the game's MultiPlayerGameMode: breaking a block. destroyBlock is woven with the
// mixins that target this class, as the Mixin loader would: the configs named in the mods'
// META-INF/mods.toml are read from the class path, each mixin gets one instance per game mode
// with its @Shadow fields set from this object, and its @Inject(method = "destroyBlock")
// handlers run at HEAD before and at RETURN after, with a real CallbackInfoReturnable.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

public class MultiPlayerGameMode {
    private static final Pattern MIXIN_CONFIG = Pattern.compile("config\\s*=\\s*\"([^\"]+)\"");

    private final Minecraft minecraft;
    private final List<Object> mixins = new ArrayList<>();

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
        try {
            for (Class<?> mixin : mixinClasses()) mixins.add(apply(mixin));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("mixins could not be applied", e);
        }
    }

    /** Removes the block at the position; false when there is nothing to break. */
    public boolean destroyBlock(BlockPos pos) {
        // Both callbacks are non-cancellable whatever the handler declares, so cancel() or
        // setReturnValue() throws here, where woven Mixin code would honour them.
        inject("HEAD", pos, new CallbackInfoReturnable<Boolean>("destroyBlock", false));
        boolean broken = minecraft.level != null && !minecraft.level.getBlockState(pos).isAir();
        if (broken) minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState());
        inject("RETURN", pos, new CallbackInfoReturnable<Boolean>("destroyBlock", false, broken));
        return broken;
    }

    private void inject(String at, BlockPos pos, CallbackInfoReturnable<Boolean> callback) {
        for (Object mixin : mixins) {
            for (Method method : mixin.getClass().getDeclaredMethods()) {
                Inject inject = method.getAnnotation(Inject.class);
                // Only the bare name matches; a method given with its descriptor, as Mixin allows,
                // is never called.
                if (inject == null || !List.of(inject.method()).contains("destroyBlock")
                        || !at.equals(inject.at()[0].value())) continue;
                try {
                    method.setAccessible(true);
                    // Handlers must take exactly the position and the callback; Mixin also allows
                    // the callback alone.
                    method.invoke(mixin, pos, callback);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private Object apply(Class<?> mixinClass) throws ReflectiveOperationException {
        var constructor = mixinClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object mixin = constructor.newInstance();
        for (Field field : mixinClass.getDeclaredFields()) {
            if (!field.isAnnotationPresent(Shadow.class)) continue;
            Field target = MultiPlayerGameMode.class.getDeclaredField(field.getName());
            field.setAccessible(true);
            field.set(mixin, target.get(this));
        }
        return mixin;
    }

    private static List<Class<?>> mixinClasses() throws IOException, ClassNotFoundException {
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = MultiPlayerGameMode.class.getClassLoader();
        for (URL mods : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Matcher configs = MIXIN_CONFIG.matcher(read(mods));
            while (configs.find()) {
                JsonObject config = JsonParser.parseString(read(loader.getResource(configs.group(1)))).getAsJsonObject();
                List<JsonElement> names = new ArrayList<>();
                for (String side : new String[] {"mixins", "client"}) {
                    if (config.has(side)) config.getAsJsonArray(side).forEach(names::add);
                }
                for (JsonElement name : names) {
                    Class<?> mixin = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                    if (targetsThisClass(mixin)) found.add(mixin);
                }
            }
        }
        return found;
    }

    /**
     * @Mixin is kept only in the class file, not at run time, so its target is read from there:
     * the class names this class only in that annotation.
     */
    private static boolean targetsThisClass(Class<?> mixin) throws IOException {
        String file = "/" + mixin.getName().replace('.', '/') + ".class";
        String target = "L" + MultiPlayerGameMode.class.getName().replace('.', '/') + ";";
        try (var in = mixin.getResourceAsStream(file)) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(target);
        }
    }

    private static String read(URL url) throws IOException {
        try (var in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
