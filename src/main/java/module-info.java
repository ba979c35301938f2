/**
 * Module that needs the Maven resolver and model libraries and exports the Beefy package.
 */
module pro.javacard.beefy.maven {
    requires org.apache.maven.resolver;
    requires org.apache.maven.resolver.supplier;
    requires maven.resolver.provider;
    requires maven.model;

    exports pro.javacard.beefy.maven;
}
