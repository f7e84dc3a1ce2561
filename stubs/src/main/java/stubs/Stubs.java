package stubs;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Starts both stand-ins: the ingestion REST service (HTTPS, port INGESTION_REST_PORT, 18443 unless
 * set) and Jenkins (HTTP, port JENKINS_STUB_PORT, 18080 unless set), whose tree comes from the data
 * file given as first argument, or the bundled jenkins-data.json. JENKINS_STUB_ROOT_URL sets the
 * root URL Jenkins names its items under.
 */
public class Stubs {

    public static void main(String[] args) throws Exception {
        int ingestionPort = Integer.parseInt(env("INGESTION_REST_PORT", "18443"));
        int jenkinsPort = Integer.parseInt(env("JENKINS_STUB_PORT", "18080"));
        new IngestionStub().start(ingestionPort);
        try (InputStream data = args.length > 0 ? new FileInputStream(args[0])
                : Stubs.class.getResourceAsStream("/jenkins-data.json")) {
            new JenkinsStub(data, env("JENKINS_STUB_ROOT_URL", "http://localhost:" + jenkinsPort + "/")).start(jenkinsPort);
        }
        System.out.println("Ingestion stand-in on https://localhost:" + ingestionPort + " (trust store "
                + IngestionStub.keystoreFile() + "), Jenkins stand-in on http://localhost:" + jenkinsPort + "/");
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value != null ? value : fallback;
    }
}
