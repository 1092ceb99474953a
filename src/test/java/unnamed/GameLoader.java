package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Test helper: runs a test class in a fresh MicroEmulator MIDlet class loader, so the game's classes are
 * instrumented as the emulator runs them ("".getClass().getResourceAsStream then reads the game's
 * resources) and each test class starts from the game's initial static state. Test classes, built for
 * a newer class-file version than the loader's instrumenter reads, are defined unchanged.
 */
public final class GameLoader extends BlockJUnit4ClassRunner {
    public GameLoader(Class test) throws Exception {
        super(load(test.getName()));
    }

    private static Class load(String name) throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(GameLoader.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return !name.startsWith("unnamed.") || name.startsWith("unnamed.GameLoader");
            }

            protected Class findClass(String name) throws ClassNotFoundException {
                if (!classLoadByParent(name)) try {
                    InputStream in = getResourceAsStream(name.replace('.', '/') + ".class");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int b; (b = in.read()) != -1; ) out.write(b);
                    byte[] code = out.toByteArray();
                    if (code[7] > 52) return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
                return super.findClass(name);
            }
        };
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            loader.addURL(new File(path).toURI().toURL());
        }
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(name);
    }
}
