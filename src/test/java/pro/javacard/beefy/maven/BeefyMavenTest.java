/*
 * Builds ZIP fixtures on the test class path and checks BeefyMaven against them: listing bundled
 * artifacts, installing them into a temporary repository, resolving the local repository path, and
 * the errors or skips for missing, POM-less, malformed or escaping archives. The @BeforeAll
 * fixture is written once as META-INF/BEEFY/deps.zip, which the no-argument list and install read.
 * Other tests write their own named ZIPs and pass that resource name explicitly. One test changes
 * the maven.repo.local system property and restores it in a finally block.
 */
package pro.javacard.beefy.maven;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeefyMavenTest {

    /**
     * Carries full coordinates itself and is paired with a JAR entry, so it lists as
     * org.example:lib:1.0 with no pom suffix.
     */
    private static final String LIB_POM = "<project><groupId>org.example</groupId><artifactId>lib</artifactId>"
            + "<version>1.0</version></project>";
    // Takes groupId and version from its parent, and has no JAR.
    private static final String CHILD_POM = "<project><parent><groupId>org.example</groupId>"
            + "<artifactId>parent</artifactId><version>2.0</version></parent><artifactId>child</artifactId></project>";

    @BeforeAll
    static void distribution() throws Exception {
        zip("META-INF/BEEFY/deps.zip",
                "org/example/lib/1.0/lib-1.0.pom", LIB_POM,
                "org/example/lib/1.0/lib-1.0.jar", "not really a jar",
                "org/example/child/2.0/child-2.0.pom", CHILD_POM);
    }

    /** Writes a ZIP of the given entry names and texts onto the test class path. */
    private static void zip(String resource, String... entries) throws Exception {
        // Resolves the directory that holds the compiled test classes, so files written under it
        // can be found as class path resources by name; this only works when the classes load from
        // a directory rather than a JAR.
        var root = Path.of(BeefyMavenTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        var file = root.resolve(resource);
        Files.createDirectories(file.getParent());
        try (var out = new ZipOutputStream(Files.newOutputStream(file))) {
            // Entries alternate name then text; with an odd count the last name has no text, and
            // entries[i + 1] goes past the end of the array.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    void listsBundledArtifactsInZipOrder() throws IOException {
        var list = BeefyMaven.list();
        // The child has no JAR, so its toString ends in :pom while coordinates() leaves that off;
        // the order follows the ZIP entries, lib before child.
        assertEquals("[org.example:lib:1.0, org.example:child:2.0:pom]", list.toString());
        assertEquals("org.example:child:2.0", list.get(1).coordinates());
    }

    @Test
    void installsIntoLocalRepository(@TempDir Path repo) throws IOException {
        // install is expected to return the same artifacts that list reports.
        assertEquals(BeefyMaven.list(), BeefyMaven.install(repo));
        assertEquals(LIB_POM, Files.readString(repo.resolve("org/example/lib/1.0/lib-1.0.pom")));
        assertEquals("not really a jar", Files.readString(repo.resolve("org/example/lib/1.0/lib-1.0.jar")));
        assertTrue(Files.exists(repo.resolve("org/example/child/2.0/child-2.0.pom")));
        // A POM-only artifact gets no JAR in the repository.
        assertFalse(Files.exists(repo.resolve("org/example/child/2.0/child-2.0.jar")));
    }

    @Test
    void localRepositoryFollowsPropertyThenHome() {
        // The expected paths only hold when M2_REPO is unset or blank, so the test is skipped
        // otherwise.
        assumeTrue(System.getenv("M2_REPO") == null || System.getenv("M2_REPO").isBlank());
        var old = System.getProperty("maven.repo.local");
        try {
            System.setProperty("maven.repo.local", "/tmp/repo");
            assertEquals(Path.of("/tmp/repo"), BeefyMaven.getLocalRepositoryPath());
            // A blank property counts as unset, so the path falls back to .m2/repository under
            // user.home.
            System.setProperty("maven.repo.local", " ");
            assertEquals(Path.of(System.getProperty("user.home"), ".m2", "repository"),
                    BeefyMaven.getLocalRepositoryPath());
        } finally {
            if (old == null) System.clearProperty("maven.repo.local");
            else System.setProperty("maven.repo.local", old);
        }
    }

    @Test
    void refusesMissingResourceEmptyZipAndBadPom(@TempDir Path repo) throws Exception {
        // A missing resource lists as empty, but install fails with the message checked below.
        assertEquals(List.of(), BeefyMaven.list("missing.zip"));
        var e = assertThrows(IOException.class, () -> BeefyMaven.install("missing.zip", repo));
        assertEquals("Installation failed: No resources found in missing.zip", e.getMessage());

        zip("nopom.zip", "readme.txt", "no POM here");
        e = assertThrows(IOException.class, () -> BeefyMaven.install("nopom.zip", repo));
        assertEquals("Installation failed: No artifacts found to install in nopom.zip", e.getMessage());

        // A .pom entry that is not XML makes listing fail, and the message carries this prefix.
        zip("bad.zip", "bad.pom", "not xml");
        e = assertThrows(IOException.class, () -> BeefyMaven.list("bad.zip"));
        assertTrue(e.getMessage().startsWith("Failed to list bundled artifacts: "), e.getMessage());
    }

    @Test
    void skipsEntriesOutsideExtractionFolder() throws Exception {
        // The entry ../evil.pom would land outside the extraction folder and is dropped, so only
        // lib.pom is listed; it has no JAR entry, hence the pom suffix.
        zip("escape.zip", "../evil.pom", LIB_POM.replace("lib", "evil"), "lib.pom", LIB_POM);
        assertEquals("[org.example:lib:1.0:pom]", BeefyMaven.list("escape.zip").toString());
    }
}
