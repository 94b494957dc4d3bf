package tell.easytrack;

import java.io.File;
import java.util.Properties;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs a test as the brand that its @Config(manifest) names (a package name), else as the brand of
 * the system property "brand": Robolectric takes the package from the resource package that aapt
 * made for that brand. The app's Apache HTTP client comes from its own jar, not from the few
 * org.apache.http classes that android-all holds.
 */
public class BrandRunner extends RobolectricTestRunner {
	public BrandRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}

	@Override
	protected ManifestFactory getManifestFactory(Config config) {
		String brand = config.manifest().equals(Config.DEFAULT_MANIFEST_NAME) ? System.getProperty("brand", "hu.taltalia.defendlocator") : config.manifest();
		Properties properties = new Properties();
		properties.setProperty("android_merged_manifest", new File("src/main/manifests/" + brand + "/AndroidManifest.xml").getAbsolutePath());
		properties.setProperty("android_resource_apk", new File("target/" + brand + ".ap_").getAbsolutePath());
		final ManifestFactory factory = new DefaultManifestFactory(properties);
		return new ManifestFactory() {
			@Override
			public org.robolectric.internal.ManifestIdentifier identify(Config ignored) {
				return factory.identify(new Config.Builder(config).setManifest(Config.DEFAULT_MANIFEST_NAME).build());
			}
		};
	}
}
