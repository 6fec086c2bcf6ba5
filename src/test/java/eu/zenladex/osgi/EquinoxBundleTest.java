package eu.zenladex.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Runs the bundle (target/classes) in an embedded Equinox with Felix SCR and the other bundles of
 * the class path, next to a bundle that contributes {@link Blocks}. The bundle's classes are reached
 * by reflection, as the test's own copies come from another class loader.
 */
public class EquinoxBundleTest {
	/** Holds the framework storage and the contributing bundle. */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	/** The running framework. */
	private static Framework framework;

	/** The bundle under test. */
	private static Bundle main;

	/**
	 * Starts the framework with the bundles of the class path and the contributing bundle.
	 * 
	 * @throws Exception
	 *             on failure.
	 */
	@BeforeClass
	public static void startFramework() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, TMP.newFolder("storage").getPath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String name = symbolicName(new File(entry));
			if (name != null && !name.split(";")[0].trim().equals(framework.getSymbolicName())) {
				context.installBundle("reference:" + new File(entry).toURI());
			}
		}
		context.installBundle("reference:" + contributor().toUri());
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getState() == Bundle.RESOLVED && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start(Bundle.START_ACTIVATION_POLICY);
			}
			if ("eu.zenladex.block".equals(bundle.getSymbolicName())) {
				main = bundle;
			}
		}
	}

	/**
	 * Stops the framework.
	 * 
	 * @throws Exception
	 *             on failure.
	 */
	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		framework.waitForStop(10_000);
	}

	/**
	 * The blocks declared on the extension point are registered with their attributes.
	 * 
	 * @throws Exception
	 *             on failure.
	 */
	@Test
	public void registersContributedBlocks() throws Exception {
		Object registry = main.loadClass("eu.zenladex.block.internal.BlockFactoryRegistry").getConstructor()
				.newInstance();
		assertEquals(new HashSet<>(Arrays.asList("test.base", "test.dependent", "test.malformed")),
				call(registry, "getBlockIds"));
		assertEquals("Base", call(registry, "getName", "test.base"));
		assertEquals("Dependent", call(registry, "getName", "test.dependent"));
		assertEquals(2, call(registry, "getVersion", "test.dependent"));
		assertEquals(0, call(registry, "getVersion", "test.base"));
		assertEquals(0, call(registry, "getVersion", "test.malformed"));
		assertEquals(new HashSet<>(Arrays.asList("test.base")),
				call(registry, "getDirectDependencies", "test.dependent", false));
		Object context = call(main.loadClass("org.eclipse.e4.core.contexts.EclipseContextFactory"), "create");
		Optional<?> converter = (Optional<?>) call(registry, "createVersionConverter", "test.dependent", context);
		assertEquals(Blocks.Converter.class.getName(), converter.get().getClass().getName());
		assertFalse(((Optional<?>) call(registry, "createVersionConverter", "test.base", context)).isPresent());
	}

	/**
	 * The components put one project manager and one platform block registry in the application
	 * context.
	 * 
	 * @throws Exception
	 *             on failure.
	 */
	@Test
	public void componentsProvideSingletons() throws Exception {
		Object service = main.loadClass("org.eclipse.e4.core.contexts.EclipseContextFactory")
				.getMethod("getServiceContext", BundleContext.class).invoke(null, main.getBundleContext());
		call(main.loadClass("eu.zenladex.utils.ApplicationContextUtil"), "setApplicationContext",
				call(service, "createChild"));
		for (String type : new String[] { "project.IProjectManager", "platform.IPlatformBlockRegistry" }) {
			Class<?> api = main.loadClass("eu.zenladex.block." + type);
			Object instance = call(api, "getInstance");
			assertNotNull(type, instance);
			assertEquals(api.getName().replace(".I", ".internal."), instance.getClass().getName());
			assertSame(instance, call(api, "getInstance"));
		}
	}

	/**
	 * Lays out the bundle that contributes {@link Blocks}.
	 * 
	 * @return its folder.
	 * @throws IOException
	 *             on failure.
	 */
	private static Path contributor() throws IOException {
		Path dir = TMP.newFolder("contributor").toPath();
		write(dir.resolve(JarFile.MANIFEST_NAME), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
				+ "Bundle-SymbolicName: test.blocks;singleton:=true\nBundle-Version: 1.0.0\n"
				+ "Require-Bundle: eu.zenladex.block,org.eclipse.core.runtime\nImport-Package: javax.inject\n");
		write(dir.resolve("plugin.xml"), "<?xml version=\"1.0\"?><?eclipse version=\"3.4\"?><plugin>"
				+ "<extension point=\"eu.zenladex.block\">" + block("base", Blocks.Base.class, "")
				+ block("dependent", Blocks.Dependent.class,
						"version=\"2\" versionConverter=\"" + Blocks.Converter.class.getName() + "\"")
				+ block("malformed", Blocks.Malformed.class, "version=\"2.x\"") + "</extension></plugin>");
		for (Class<?> type : new Class<?>[] { Blocks.class, Blocks.Base.class, Blocks.Dependent.class,
				Blocks.Malformed.class, Blocks.Converter.class }) {
			String file = type.getName().replace('.', '/') + ".class";
			Files.createDirectories(dir.resolve(file).getParent());
			try (InputStream in = type.getResourceAsStream("/" + file)) {
				Files.copy(in, dir.resolve(file));
			}
		}
		return dir;
	}

	private static String block(String id, Class<?> impl, String attributes) {
		return "<block id=\"test." + id + "\" name=\"" + impl.getSimpleName() + "\" impl=\"" + impl.getName() + "\" "
				+ attributes + "/>";
	}

	private static void write(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	private static String symbolicName(File entry) {
		try {
			Manifest manifest;
			if (entry.isDirectory()) {
				try (InputStream in = new FileInputStream(new File(entry, JarFile.MANIFEST_NAME))) {
					manifest = new Manifest(in);
				}
			} else {
				try (JarFile jar = new JarFile(entry)) {
					manifest = jar.getManifest();
				}
			}
			return manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
		} catch (IOException e) {
			return null;
		}
	}

	/** Calls the first public method of that name and arity, static if {@code target} is a class. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		boolean isStatic = target instanceof Class;
		for (Method method : (isStatic ? (Class<?>) target : target.getClass()).getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(isStatic ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
