/*
 * Launches a crawler process. It builds a JSON mapper and a REST ingestion client, resolves a
 * local scripts folder, and wires a logging exception handler, a WaveSystem, a script sandbox and
 * an ingestion action source, which the system then processes. Resolving the scripts folder may
 * copy bundled scripts out of the classpath directory or jar into a local folder. Files that
 * already exist there are never overwritten, so local edits survive restarts.
 */
package com.torrotro.impact.wave;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.agatha.AgathaConfiguration;
import com.torrotro.agatha.crawlers.api.IngestionApiAsync;
import com.torrotro.agatha.crawlers.api.IngestionApiRestImpl;
import com.torrotro.impact.api.CrawlerMessageWithCredentials;
import com.torrotro.impact.wave.ingestion_api.DataIngestionActionsSourceProvider;
import com.torrotro.impact.wave.ingestion_api.exceptions.DataIngestionLoggingExceptionHandler;
import com.torrotro.impact.wave.scripting.Sandbox;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveCrawlerBase {

    private static final Logger logger = LoggerFactory.getLogger(WaveCrawlerBase.class);

    private static final String DEFAULT_FOLDER_NAME_FOR_SCRIPTS = "scripts";

    /**
     * The default entry point uses this class as the anchor for finding bundled scripts on the
     * classpath.
     */
    public static void main(String[] args) throws InterruptedException {
        main(args, WaveCrawlerBase.class);
    }

    /**
     * The scripts folder is resolved first because its absolute path goes into the WaveSystem
     * constructor. The same ObjectMapper and ingestion client are shared by the exception handler
     * and the sandbox. The sandbox is started before the action source is handed to the system.
     */
    public static void main(String[] args, Class<?> aClass) throws InterruptedException {
        ObjectMapper objectMapper = new ObjectMapper();
        IngestionApiAsync ingestionApiAsync = new IngestionApiRestImpl(objectMapper);
        File scriptsFolder = getScriptsFolder(DEFAULT_FOLDER_NAME_FOR_SCRIPTS, aClass);
        ExceptionHandler exceptionHandler =
            new DataIngestionLoggingExceptionHandler(objectMapper, "", ingestionApiAsync);
        WaveSystem system = new WaveSystem(null, null, null, null, exceptionHandler, null,
            scriptsFolder.getAbsolutePath());
        if (scriptsFolder == null) throw new IllegalStateException("tbd");

        Sandbox sandbox = new Sandbox(scriptsFolder, objectMapper, system, ingestionApiAsync);
        sandbox.start();

        DataIngestionActionsSourceProvider dataIngestionActionsSourceProvider =
            new DataIngestionActionsSourceProvider();
        Source<CrawlerMessageWithCredentials, NotUsed> actionsSource = dataIngestionActionsSourceProvider.getActionSource(exceptionHandler, system, null, null, "");
        system.process(actionsSource);
        Thread.currentThread().join();
        System.exit(0);

        system.shutdown().whenComplete((v, ex) -> System.exit(0));
    }

    /**
     * A non-empty configured plugin scripts folder wins outright, and nothing is copied. Otherwise
     * a local folder with the given name is filled from the classpath root directory, or from
     * top-level .groovy entries when the classes come from a jar. Any other kind of source throws
     * IllegalStateException, as does any IO failure.
     */
    public static File getScriptsFolder(String defaultFolderNameForScripts, Class<?> aClass) {
        String pluginScriptsFolder = AgathaConfiguration.pluginScriptsFolder();
        if (!pluginScriptsFolder.isEmpty()) {
            return new File(pluginScriptsFolder);
        }
        File folder = new File(defaultFolderNameForScripts);
        // The folder is created up front so that the copies below have a target; mkdirs does
        // nothing if it already exists.
        folder.mkdirs();

        String resourceFolder = "/";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader.getResource(resourceFolder);
        // If there is no root resource, this falls back to this class's own .class file. When the
        // code is packaged, that URL points inside a jar.
        if (url == null) {
            String name = aClass.getName().replace('.', '/') + ".class";
            System.out.println(name);
            url = aClass.getClassLoader().getResource(name);
        }
        System.out.println(url);
        String path = url.getPath();
        // Decoding turns escapes such as %20 back into characters, so the File refers to the real
        // path on disk.
        File jarFileOrFolder = new File(URLDecoder.decode(path, StandardCharsets.UTF_8));

        if (jarFileOrFolder.isDirectory()) {
            try (Stream<Path> children = Files.list(jarFileOrFolder.toPath())) {
                children.forEach(child -> {
                    // Only regular files directly in the resource directory are copied.
                    // Subdirectories are skipped, and any target that already exists is left
                    // untouched.
                    if (!child.toFile().isDirectory()) {
                        File targetFile = new File(folder.getAbsolutePath() + "/" + child.getFileName());

                        if (!targetFile.exists()) {
                            try {
                                Files.copy(child, targetFile.toPath());
                            } catch (IOException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                });

                // This branch returns the resource directory itself, not the local folder the
                // files were copied into.
                return jarFileOrFolder;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // Example: for jar:file:/opt/app.jar!/com/x/Y.class the path is
            // file:/opt/app.jar!/com/x/Y.class, and the substring below gives /opt/app.jar.
            if (url.getProtocol().equals("jar")) {
                // strip the "file:" prefix and the entry part after '!' to get the jar location
                String jarPath = url.getPath().substring(5, url.getPath().indexOf("!"));
                JarFile jar = null;
                try {
                    jar = new JarFile(URLDecoder.decode(jarPath, "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                Enumeration<JarEntry> entries = jar.entries();
                // Matches only top-level Groovy files, with or without a leading slash. Both
                // init.groovy and /init.groovy match and yield init.groovy, while lib/init.groovy
                // does not match.
                Pattern pattern = Pattern.compile("^\\/?([^\\/]+\\.groovy)$");
                while (entries.hasMoreElements()) {
                    JarEntry jarEntry = entries.nextElement();
                    String name = jarEntry.getName();
                    Matcher matcher = pattern.matcher(name);
                    if (matcher.find()) {
                        try (InputStream inputStream = jar.getInputStream(jarEntry)) {
                            File file = new File(folder + "/" + matcher.group(1));
                            if (file.exists()) {
                                logger.info("File [{}] already exists, not overwriting it", file);
                            } else {
                                logger.info("File [{}] does not exist, copying from resources", file);
                                Files.copy(inputStream, file.toPath());
                            }
                        } catch (IOException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                try {
                    jar.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return folder;
            } else {
                // Protocols other than a plain directory or a jar, such as a remote URL, cannot be
                // copied from.
                throw new IllegalStateException("Unable to figure out source for scripts");
            }
        }
    }

}
