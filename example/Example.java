// A caller of BeefyMaven: lists the distribution that its class path holds as META-INF/BEEFY/deps.zip,
// then installs it into the local repository folder given as the first argument.
import java.nio.file.Path;

import pro.javacard.beefy.maven.BeefyMaven;

public class Example {
    public static void main(String[] args) throws Exception {
        System.out.println("Bundled: " + BeefyMaven.list());
        System.out.println("Installed into " + args[0] + ": " + BeefyMaven.install(Path.of(args[0])));
        System.out.println("Your own local repository would be: " + BeefyMaven.getLocalRepositoryPath());
    }
}
