package com.vmware.idm.util;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.idm.common.constants.Const;
import com.vmware.idm.util.exceptions.WatchedPropertyFileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConfigurationRuntimeException;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WatchedPropertyFile monitors property file and reloads it on save. Only a single instance is created for given
 * file on a single JVM.
 */
public class WatchedPropertyFile {

    public static final String DEFAULT_PROPERTIES_FILE = Const.runtimeConfigProperties;
    private static final Logger log = LoggerFactory.getLogger(WatchedPropertyFile.class);
    private static final Map<String, WatchedPropertyFile> propertiesMap = new HashMap<>();

    private final Path propertyPath;
    private PropertiesConfiguration properties;
    private WatchKey watchKey;
    private WatchService watcher;
        private final ReentrantReadWriteLock fileLock;
        private Configurations configs = new Configurations();

    /**
     * Loads given properties file and registers for watcher if file is not already watched. In case if file is already
     * loaded then same instance is reused.
     *
     * @param propertiesFile Absolute file path
     * @return new instance of WatchedPropertyFile or existing instance (if same file is already loaded)
     * @throws IOException
     */

    public static WatchedPropertyFile load(@Nonnull Path propertiesFile) throws IOException {
        return load(propertiesFile.toAbsolutePath().toString());
    }

    /**
     * Loads given properties file and registers for watcher if file is not already watched. In case if file is already
     * loaded then same instance is reused.
     *
     * @param propertiesFile Absolute file path
     * @return new instance of WatchedPropertyFile or existing instance (if same file is already loaded)
     * @throws IOException
     */

    public static WatchedPropertyFile load(@Nonnull File propertiesFile) throws IOException {
        return load(propertiesFile.getAbsolutePath());
    }

    /**
     * This method is for test purpose only.
     */
    @VisibleForTesting
    public static synchronized void clearCache() {
        propertiesMap.clear();
    }

    /**
     *
     * Loads given properties file and registers for watcher if file is not already watched. In case if file is already
     * loaded then same instance is reused.
     *
     * @param propertiesFile Absolute file path
     * @return new instance of WatchedPropertyFile or existing instance (if same file is already loaded)
     * @throws IOException
     */
    public static synchronized WatchedPropertyFile load(@Nonnull String propertiesFile) throws IOException {
        // Paths are made absolute before lookup, so relative and absolute spellings of one file
        // share a cache entry; relative paths resolve against the working directory.
        propertiesFile = Paths.get(propertiesFile).toAbsolutePath().toString();
        WatchedPropertyFile watchedPropertyFile = propertiesMap.get(propertiesFile);
        if (watchedPropertyFile == null || watchedPropertyFile.propertyPath == null) {
            // The entry is stored only after construction succeeds, so a failed first load caches
            // nothing and the next call tries again.
            watchedPropertyFile = new WatchedPropertyFile(propertiesFile);
            propertiesMap.put(propertiesFile, watchedPropertyFile);
        }
        return watchedPropertyFile;
    }

    /**
     * Loads property file.
     *
     * Same as load. But in case of exception it return null (quietly).
     *
     * @param propertiesFile Absolute file path
     * @return Instance of WatchedPropertyFile.
     */
    @Nullable
    public static WatchedPropertyFile loadQuietly(@Nonnull String propertiesFile) {
        // Only IOException is swallowed, which includes wrapped configuration errors; runtime
        // exceptions still propagate.
        WatchedPropertyFile watchedPropertyFile = null;
        try {
            watchedPropertyFile = WatchedPropertyFile.load(propertiesFile);
        } catch (final IOException e) {
            watchedPropertyFile = null;
        }
        return watchedPropertyFile;
    }

    /**
     * Loads default properties file (runtime configuration)
     *
     * @return WatchedPropertyFile instance.
     * @throws IOException
     */
    public static WatchedPropertyFile load() throws IOException {
        return load(DEFAULT_PROPERTIES_FILE);
    }

    private WatchedPropertyFile(@Nonnull String propertiesFile) throws IOException {
        fileLock = new ReentrantReadWriteLock();
        this.propertyPath = Paths.get(propertiesFile);
        watcher = propertyPath.getFileSystem().newWatchService();
        // Watch services watch directories, so the parent is registered and events for sibling
        // files are filtered out later. ENTRY_CREATE is needed because writes replace the file by
        // renaming a temp file onto it, which can report a create rather than a modify.
        watchKey = propertyPath.getParent().register(
                                                     watcher,
                                                     StandardWatchEventKinds.ENTRY_MODIFY,
                                                     StandardWatchEventKinds.ENTRY_CREATE);
        // A load failure here closes the watch service and propagates out of the constructor.
        try {
            reloadPropertiesFile();
        } catch (IOException e) {
            watcher.close();
            throw e;
        }
        // Each instance adds its own hook that closes its watch service at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    watcher.close();
                } catch (IOException e) { }
            }
        });
    }

    /**
     * Retrives property value for given key : cached property
     *
     * @param key Property name
     * @return Property value (null if property is not defined)
     */

    @Nullable
    public String getProperty(@Nonnull String key) {
        if (key == null) {
            return null;
        }
        // No background thread exists; changes on disk are picked up lazily by polling on each
        // read.
        watchPropertyFile();
        return properties.getString(key);
    }

    /**
     * Retrives property value for given key : cached property
     *
     * @param key Property name
     * @return Property value (same as default value if property is not defined)
     */
    public boolean getProperty(@Nonnull String key, boolean defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        watchPropertyFile();
        boolean value = defaultValue;
        String strValue = properties.getString(key);
        if (strValue != null) {
            // Only "true", in any case, gives true; any other present value gives false, not the
            // default.
            value = Boolean.valueOf(strValue);
        }
        return value;
    }

    /**
     * Retrives property value for given key : cached property
     *
     * @param key Property name
     * @return Property value (same as default value if property is not defined)
     */
    public <T extends Number> T getProperty(@Nonnull String key, T defaultValue) {
        if (key == null) {
            return defaultValue;
        }
        watchPropertyFile();
        @SuppressWarnings("unchecked")
        T value = defaultValue;
        String strValue = getProperty(key);
        if (strValue != null) {
            try {
                // A null default parses as Integer and returns null when the key is absent.
                if (defaultValue == null || defaultValue instanceof Integer) {
                    value = (T) Integer.valueOf(strValue);
                } else if (defaultValue instanceof Short) {
                    value = (T) Short.valueOf(strValue);
                } else if (defaultValue instanceof Long) {
                    value = (T) Long.valueOf(strValue);
                } else if (defaultValue instanceof Double) {
                    value = (T) Double.valueOf(strValue);
                } else if (defaultValue instanceof Float) {
                    value = (T) Float.valueOf(strValue);
                } else {
                    // Unsupported Number types, such as BigDecimal, return the default unchanged.
                    log.warn("Unsupported type : {} ", defaultValue.getClass().getName());
                }
            } catch (NumberFormatException e) {
                log.warn("Invalid number value for: {} = {} of type: {} ", new Object[]{key, value,
                        defaultValue == null ? "Integer" : defaultValue.getClass().getName()});
            }
        }
        return value;
    }

    /**
     * Retrives property value for given key : cached property
     *
     * @param key Property name
     * @return Property value (same as default value if property is not defined)
     */

    @Nonnull
    public String getProperty(@Nonnull String key, @Nonnull String defaultValue) {
        // A null key reaches getProperty(key), which returns null, so the default is returned.
        watchPropertyFile();
        String val = getProperty(key);
        return val == null ? defaultValue : val;
    }

    /**
     * Removes  property
     *
     * @param key Property name
     * @throws IOException
     */
    public void removeProperty(@Nonnull String key) throws IOException {
        setProperty(key, null);
    }

    /**
     * Set property value of any type in property file
     *
     * @param key   Property key
     * @param value Property value : If value is null then property will be removed from property file.
     * @throws IOException
     */
    public <T> void setProperty(@Nonnull String key, @Nullable T value) throws IOException {
        // The write lock covers only the file rewrite. The reload after it takes the read lock
        // itself, making the change visible at once instead of waiting for the watch event.
        watchPropertyFile();
        fileLock.writeLock().lock();
        try {
            // The file is edited line by line, not through the parsed configuration, so comments,
            // order and unrelated lines are kept.
            List<String> lines = Files.readAllLines(this.propertyPath);
            boolean replaced = false;
            int i = 0;
            while (i < lines.size()) {
                // Matches the key at line start, optionally behind whitespace or '#', so a
                // commented-out entry is uncommented on set and deleted on remove. For key "a.b",
                // "  # a.b = 1" matches but "a.bc=1" does not; Pattern.quote keeps the dot
                // literal. Only the first match changes, and "key: value" or "key value" lines
                // never match.
                if (lines.get(i).matches("^[\\s#]*" + Pattern.quote(key) + "\\s*=.*$")) {
                    if (value != null) {
                        lines.set(i, key + "=" + value);
                    } else {
                        lines.remove(i);
                    }
                    replaced = true;
                    break;
                }
                i++;
            }
            // Removing an absent key writes nothing.
            if (!replaced && value != null) {
                lines.add(key + "=" + value);
                replaced = true;
            }
            if (replaced) {
                this.writeToPropertyFile(lines);
            }
        } finally {
            fileLock.writeLock().unlock();
        }
        // reload property file
        reloadPropertiesFile();
    }

    /**
     * Loads property file into in-memory cache.
     *
     * @throws IOException
     */
    public void reloadPropertiesFile() throws IOException {

        // The read lock keeps a load from overlapping a rewrite by setProperty on this instance;
        // other processes are not covered.
        this.fileLock.readLock().lock();
        try {
            // The cached configuration is replaced whole; on failure the previous one stays in
            // place.
            properties = this.configs.properties(this.propertyPath.toString());
        } catch (ConfigurationRuntimeException | ConfigurationException e) {
            log.warn("Configuration error while loading [{}] :: {}", this.propertyPath, e.getMessage());
            throw new IOException(e);
        } finally {
            this.fileLock.readLock().unlock();
        }

    }

    /**
     * Watches property file changes
     */
    private void watchPropertyFile() {

        // pollEvents does not block. Event contexts are file names relative to the watched
        // directory, hence the endsWith check.
        List<WatchEvent<?>> events = watchKey.pollEvents();
        for (WatchEvent<?> event : events) {
            Path changed = (Path) event.context();
            if (changed != null && propertyPath.endsWith(changed)) {
                try {
                    reloadPropertiesFile();
                    // The key is reset only after a successful reload. A failed reload moves on to
                    // the next matching event, and the first success ends the loop, since one
                    // reload reflects all pending changes.
                    if (watchKey != null) {
                        watchKey.reset();
                    }
                } catch (IOException e) {
                    log.error("Failed to load property file ({}) : {}", this.propertyPath, e.getMessage());
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Write-back updated properties from the lines in the property file
     * @param lines
     * @throws WatchedPropertyFileException
     */
    private void writeToPropertyFile(@Nonnull List<String> lines) throws WatchedPropertyFileException {
        File tmpFile = null;
        try {
            // The temp file sits in the same directory so the move stays on one file system, where
            // an atomic rename is possible. Its name starts with the property file name and ends
            // with ".wpftmp".
            tmpFile = File.createTempFile(
                                          this.propertyPath.getFileName().toString(),
                                          ".wpftmp",
                                          this.propertyPath.getParent().toFile());
        } catch (IOException e) {
            log.warn("Failed to create tmp file to update: {}", this.propertyPath);
            throw new WatchedPropertyFileException(e);
        }

        try {
            Files.write(tmpFile.toPath(), lines);
            try {
                // With an atomic replace, readers see either the old or the new file, never a
                // partial one.
                Files.move(tmpFile.toPath(), this.propertyPath,
                           StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                log.debug("Atomic move not supported.");
                // Falls back to a plain replace when the file system cannot rename atomically.
                Files.move(tmpFile.toPath(), this.propertyPath,
                           StandardCopyOption.REPLACE_EXISTING);
            }
            FileUtils.deleteQuietly(tmpFile);
        } catch (IllegalStateException | IOException e) {
            FileUtils.deleteQuietly(tmpFile);
            log.error("Failed to write changes to: {} : {}", this.propertyPath.toAbsolutePath(), e.getMessage());
            throw new WatchedPropertyFileException(e);
        }
    }
}
