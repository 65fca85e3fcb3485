/* Stands in for the loaders' Mixin bootstrap: boots Mixin and hands every loaded class through its transformer. */
package stubs.launcher;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "org/objectweb/asm/", "stubs/launcher/"};
    /** The names Mixin gives the inner classes of mixins that it copies into a target: name$ plus 32 hex digits. */
    private static final Pattern SYNTHETIC = Pattern.compile(".+\\$[0-9a-f]{32}");
    private static Method defineClass;
    private static Method findLoadedClass;
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String config, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.valueOf(System.getProperty("launcher.side", "SERVER")));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Mixin's synthetic classes are defined in the target's loader, as a loader would on a miss: java.lang opened to us.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
            Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        findLoadedClass = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
        findLoadedClass.setAccessible(true);
        instrumentation.addTransformer(new MixinAgent(((AgentService) MixinService.getService()).transformer()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // Because of the busy flag, any class loaded on this thread while another is being
        // transformed passes through unchanged and no mixin applies to it, whereas a transforming
        // class loader runs every class it defines through Mixin.
        if (loader == null || name == null || busy.get()) return null;
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        busy.set(true);
        try {
            String dotted = name.replace('/', '.');
            byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
            // Only a class that a mixin changed can name a synthetic class.
            if (result == bytes) return null;
            ClassReader reader = new ClassReader(result);
            char[] buffer = new char[reader.getMaxStringLength()];
            for (int item = 1; item < reader.getItemCount(); item++) {
                int offset = reader.getItem(item);
                if (offset == 0 || reader.readByte(offset - 1) != 7) continue;
                String internal = reader.readUTF8(offset, buffer);
                String generated = internal.replace('/', '.');
                if (SYNTHETIC.matcher(internal).matches() && loader.getResource(internal + ".class") == null && findLoadedClass.invoke(loader, generated) == null) {
                    byte[] classBytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), generated);
                    if (classBytes != null) defineClass.invoke(loader, generated, classBytes, 0, classBytes.length);
                }
            }
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        } finally {
            busy.set(false);
        }
    }
}
