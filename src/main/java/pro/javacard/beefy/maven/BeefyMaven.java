package pro.javacard.beefy.maven;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.installation.InstallRequest;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.supplier.RepositorySystemSupplier;

/**
 * Utilities for managing Beefy dependencies.
 *
 * <p>A Beefy maven distribution is a java library that packages Maven artifacts as a ZIP file of POMs and JARs,
 * found on the classpath, by default at <code>META-INF/BEEFY/deps.zip</code>.
 *
 * <p>The library provides two functions:
 * <ul>
 *   <li>list all available artifacts that the library provides ({@link #list()})</li>
 *   <li>install all available artifacts to a user-provided local maven repository ({@link #install(Path)}).</li>
 * </ul>
 * <p>A JAR is matched to its POM by having the same entry name in the ZIP, with {@code .jar} instead of {@code .pom}.
 */
public final class BeefyMaven {

    private static final String DEFAULT_DEPS_ZIP = "META-INF/BEEFY/deps.zip";

    private BeefyMaven() {}

    /**
     * Represents a bundled Maven dependency sourced from a deps.zip.
     *
     * @param groupId the artifact's group id
     * @param artifactId the artifact's artifact id
     * @param version the artifact's version
     * @param hasJar whether the JAR file is present in deps.zip
     */
    public record BundledArtifact(String groupId, String artifactId, String version, boolean hasJar) {
        public String coordinates() {
            return groupId + ":" + artifactId + ":" + version;
        }

        @Override
        public String toString() {
            // POM-only artifacts get a packaging suffix, e.g. "org.x:lib:1.2:pom".
            return hasJar ? coordinates() : coordinates() + ":pom";
        }
    }

    private record Bundled(String groupId, String artifactId, String version, Path pom, Path jar) {

        BundledArtifact artifact() {
            return new BundledArtifact(groupId, artifactId, version, jar != null);
        }
    }

    /**
     * Lists all artifacts bundled in {@value #DEFAULT_DEPS_ZIP}.
     *
     * @return list of bundled artifacts
     * @throws IOException if scanning the zip fails
     */
    public static List<BundledArtifact> list() throws IOException {
        return list(DEFAULT_DEPS_ZIP);
    }

    /**
     * Lists all artifacts bundled in the given deps.zip resource.
     *
     * @param zipResource classpath path to the deps.zip (e.g. {@value #DEFAULT_DEPS_ZIP})
     * @return list of bundled artifacts
     * @throws IOException if scanning fails
     */
    public static List<BundledArtifact> list(final String zipResource) throws IOException {
        try {
            var resources = extractInstallResources(zipResource);
            return scan(resources).stream().map(Bundled::artifact).toList();
        }catch (Exception e) {
            throw new IOException("Failed to list bundled artifacts: " + e.getMessage(), e);
        }
    }

    /**
     * Installs all artifacts from the bundled {@value #DEFAULT_DEPS_ZIP} into the given local repository.
     * The repository structure will be {@code <localRepoPath>/<group/path>/<artifactId>/<version>/}.
     *
     * @param localRepoPath the path to the local Maven repository
     * @return list of installed artifacts
     * @throws IOException if installation fails
     */
    public static List<BundledArtifact> install(final Path localRepoPath) throws IOException {
        return install(DEFAULT_DEPS_ZIP, localRepoPath);
    }

    /**
     * Installs all artifacts from the given deps.zip resource into the local repository. The requested local
     * repository structure will be {@code <localRepoPath>/<group/path>/<artifactId>/<version>/}.
     *
     * @param zipResource classpath path to the deps.zip
     * @param localRepoPath the path to the local Maven repository
     * @return list of installed artifacts
     * @throws IOException if installation fails
     */
    @SuppressWarnings("UnusedReturnValue")
    public static List<BundledArtifact> install(final String zipResource, final Path localRepoPath) throws IOException {
        try {
            var resources = extractInstallResources(zipResource);
            if (resources.isEmpty()) {
                throw new IllegalStateException("No resources found in " + zipResource);
            }

            // A new repository system and session are created on every call, and the system is shut
            // down when the call ends.
            try (var system = newRepositorySystem()) {
                var session = newSession(system, localRepoPath);

                var bundled = scan(resources);
                var request = new InstallRequest();
                for (var b : bundled) {
                    // Every POM is installed, together with its JAR when one is bundled.
                    request.addArtifact(
                            new DefaultArtifact(b.groupId(), b.artifactId(), null, "pom", b.version())
                                    .setPath(b.pom()));
                    if (b.jar() != null) {
                        request.addArtifact(
                                new DefaultArtifact(b.groupId(), b.artifactId(), null, "jar", b.version())
                                        .setPath(b.jar()));
                    }
                }

                // Reached when the ZIP holds files but no POM entries.
                if (request.getArtifacts().isEmpty()) {
                    throw new IllegalStateException("No artifacts found to install in " + zipResource);
                }

                // All artifacts go in one request into the local repository only; nothing is deployed
                // remotely.
                system.install(session, request);
                // Reports what was scanned, not what the repository holds afterwards.
                return bundled.stream().map(Bundled::artifact).toList();
            }
        } catch (Exception e) {
            throw new IOException("Installation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Scans the extracted resources and returns a list of bundled artifacts, one per POM.
     * Group id and version fall back to the parent's when the POM doesn't declare them.
     */
    private static List<Bundled> scan(final Map<String, Path> resources) throws Exception {
        var bundled = new ArrayList<Bundled>();

        for (var entry : resources.entrySet()) {
            var name = entry.getKey();
            if (name.endsWith(".pom")) {
                var model = parsePom(entry.getValue());
                // Without inheritance resolution, a child POM may omit its groupId and version, so
                // the parent's declared ones are used.
                var groupId = model.getGroupId() != null ? model.getGroupId() : model.getParent().getGroupId();
                var version = model.getVersion() != null ? model.getVersion() : model.getParent().getVersion();
                // Pairs by entry name, e.g. "lib/foo-1.0.pom" looks up "lib/foo-1.0.jar".
                var jarName = name.replace(".pom", ".jar");
                // Null when no matching JAR entry exists; the artifact is then installed and
                // reported as POM-only.
                var jar = resources.get(jarName);
                bundled.add(new Bundled(groupId, model.getArtifactId(), version, entry.getValue(), jar));
            }
        }

        return bundled;
    }

    /**
     * Returns the path to the Maven local repository. Check {@code M2_REPO} environment variable, then
     * {@code maven.repo.local} system property, and finally defaults to {@code ~/.m2/repository}.
     */
    public static Path getLocalRepositoryPath() {
        // The environment variable wins over the system property, which wins over the home
        // default.
        var m2Repo = System.getenv("M2_REPO");
        if (m2Repo != null && !m2Repo.isBlank()) {
            return Path.of(m2Repo);
        }
        var repoLocal = System.getProperty("maven.repo.local");
        if (repoLocal != null && !repoLocal.isBlank()) {
            return Path.of(repoLocal);
        }
        return Path.of(System.getProperty("user.home"), ".m2", "repository");
    }

    /**
     * Extracts resources from a classpath resource ZIP into temporary files.
     */
    private static Map<String, Path> extractInstallResources(final String zipResource) throws IOException {
        // Insertion order keeps ZIP entry order, so scan results and returned lists follow the
        // archive.
        var result = new LinkedHashMap<String, Path>();
        // Looked up through this class's loader, so the name takes no leading slash.
        try (var in = BeefyMaven.class.getClassLoader().getResourceAsStream(zipResource)) {
            // A missing resource yields an empty map: list then returns nothing, while install
            // rejects it.
            if (in == null) {
                return result;
            }
            var tempDir = Files.createTempDirectory("beefy-install");
            tempDir.toFile().deleteOnExit();
            try (var zis = new ZipInputStream(in)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // normalize collapses ".." segments, so the containment check below sees where
                    // the file would really land.
                    var dest = tempDir.resolve(entry.getName()).normalize();
                    // Entries that would land outside the temporary directory are ignored
                    if (!dest.startsWith(tempDir)) continue;
                    Files.createDirectories(dest.getParent());
                    // Folders between the temporary directory and the file are registered top-down,
                    // so they are removed after their files and before their parents.
                    var dir = tempDir;
                    for (var part : tempDir.relativize(dest.getParent())) {
                        dir = dir.resolve(part);
                        dir.toFile().deleteOnExit();
                    }
                    // Copies only the current entry's bytes; a repeated entry name overwrites the
                    // earlier file at the same path.
                    Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                    // deleteOnExit removes in reverse registration order, so these files go before
                    // the temporary directory registered earlier.
                    dest.toFile().deleteOnExit();
                    result.put(entry.getName(), dest);
                }
            }
        }
        return result;
    }

    /**
     * Reads the raw model only; no parent merging or property interpolation happens.
     */
    private static Model parsePom(final Path pomPath) throws Exception {
        try (var is = Files.newInputStream(pomPath)) {
            return new MavenXpp3Reader().read(is);
        }
    }

    private static RepositorySystem newRepositorySystem() {
        return new RepositorySystemSupplier().get();
    }

    private static DefaultRepositorySystemSession newSession(final RepositorySystem system, final Path localRepoPath) {
        var session = MavenRepositorySystemUtils.newSession();
        var localRepo = new LocalRepository(localRepoPath);
        // The system picks the manager that lays files out as group path, artifactId, version.
        session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));
        return session;
    }
}
