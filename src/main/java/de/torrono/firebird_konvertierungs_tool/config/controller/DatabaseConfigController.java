package de.torrono.firebird_konvertierungs_tool.config.controller;

import de.torrono.firebird_konvertierungs_tool.Data;
import de.torrono.firebird_konvertierungs_tool.config.DatabaseConfig;
import de.torrono.firebird_konvertierungs_tool.database.ConnectionInfo;
import de.torrono.firebird_konvertierungs_tool.database.DatabaseVersionInfo;
import de.torrono.firebird_konvertierungs_tool.server.ServerInfo;
import de.torrono.firebird_konvertierungs_tool.utils.FBErrorTyp;
import de.torrono.firebird_konvertierungs_tool.utils.FBUtils;
import de.torrono.firebird_konvertierungs_tool.utils.LocalhostUtils;
import de.torrono.firebird_konvertierungs_tool.utils.ZipUtils;
import de.torrono.firebird_konvertierungs_tool.utils.database.DatabaseUtils;
import de.torrono.firebird_konvertierungs_tool.utils.error.OdsAlreadyUpdatedException;
import de.torrono.firebird_konvertierungs_tool.version.FBServerVersion;
import de.torrono.firebird_konvertierungs_tool.version.Version;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller für {@link DatabaseConfig}.
 */
@RequiredArgsConstructor
public abstract class DatabaseConfigController {
    private static final Logger LOG = LogManager.getLogger(DatabaseConfigController.class);
    protected final DatabaseConfig databaseConfig;

    /**
     * Schaltet die Quelldatenbank ab.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void shutdownSource() throws SQLException {
        FBUtils.shutdown(databaseConfig.getSourceDatabaseConnectionInfo());
    }

    /**
     * Schaltet die Quelldatenbank ein.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void startSource() throws SQLException {
        FBUtils.start(databaseConfig.getSourceDatabaseConnectionInfo());
    }

    /**
     * Schaltet die Quelldatenbank ein und verwendet dabei einen Einzelbenutzer-Modus.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void startSourceInSingleMode() throws SQLException {
        FBUtils.start(databaseConfig.getSourceDatabaseConnectionInfo(), (byte) 2);
    }

    /**
     * Schaltet die Zieldatenbank ein.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void startTarget() throws SQLException {
        FBUtils.start(databaseConfig.getTargetDatabaseConnectionInfo());
    }

    /**
     * Beendet alle Clientverbindungen.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void killAllConnections() throws SQLException {
        // Acts on the source database only.
        DatabaseUtils.killAllConnections(databaseConfig.getSourceDatabaseConnectionInfo());
    }

    /**
     * Prüft ob eine {@code GDIDEF} Tabelle vorhanden ist.
     *
     * @return {@code true}, wenn die Tabelle vorhanden ist, ansonsten {@code false}.
     */
    public boolean hasGDIDEF() {
        // Looks at the target database, whereas loadDataVersionInfo looks at the source database.
        return DatabaseUtils.hasTable(databaseConfig.getTargetDatabaseConnectionInfo(), "GDIDEF");
    }

    /**
     * Modifiziert die {@code GDIDEF} Tabelle.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void modifyGDIDEF() throws SQLException {
        // Throws NoSuchElementException if the target server, its version or its full version is
        // null.
        String version = Optional.ofNullable(databaseConfig)
                .map(DatabaseConfig::getTargetServer)
                .map(ServerInfo::getVersion)
                .map(FBServerVersion::getFullVersion)
                .orElseThrow();
        DatabaseUtils.modifyGDIDEF(databaseConfig.getTargetDatabaseConnectionInfo(), version);
    }

    /**
     * Löscht nicht mehr benötigte Prozeduren, Trigger und Exceptions der {@code DB02}.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void dropUnusedDB02Functions() throws SQLException {
        try (Connection c = databaseConfig.getTargetDatabaseConnectionInfo().getConnection()) {
            dropProcedureIfExists(c, "CM_PERSONAL_DELETE");
            dropTriggerIfExists(c, "CM_ABTEILUNG_BEFORE_IUD");
            dropTriggerIfExists(c, "CM_ADRESSEN_BEFORE_IUD");
            dropTriggerIfExists(c, "CM_FILIALE_BEFORE_IUD");
            dropTriggerIfExists(c, "ZT_AP_AFTER_IUD");
            dropTriggerIfExists(c, "ZT_MG_BEFORE_UID");
            dropTriggerIfExists(c, "ZT_TM_BEFORE_IUD");
            dropTriggerIfExists(c, "ZT_URLAUB_BEFORE_IUD");
            dropTriggerIfExists(c, "ZT_ZEITART_BEFORE_IUD");
            dropTriggerIfExists(c, "ZT_ZEITKONTO_BEFORE_IUD");
            // Dropped after the procedure and triggers, because Firebird refuses to drop an
            // exception that is still referenced by them. An error in any drop stops the remaining
            // ones.
            dropExceptionIfExists(c, "GDI_DATA_IN_USE");
        }
    }

    private void dropTriggerIfExists(Connection connection, String triggerName) throws SQLException {
        LOG.info("Prüfen ob {} Trigger vorhanden ist.", triggerName);
        // Both sides are lowercased, so the existence check ignores case.
        try (PreparedStatement stmt = connection.prepareStatement("SELECT * FROM RDB$TRIGGERS WHERE lower(RDB$TRIGGER_NAME) = ?")) {
            stmt.setString(1, triggerName.toLowerCase());
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    LOG.info("{} Trigger ist nicht vorhanden.", triggerName);
                    return;
                }
            }
        }
        // Abfrage ist geschlossen, bevor gelöscht wird
        try (PreparedStatement stmt = connection.prepareStatement("DROP TRIGGER " + triggerName)) {
            stmt.execute();
            LOG.info("{} Trigger wurde gelöscht.", triggerName);
        }
    }

    private void dropProcedureIfExists(Connection connection, String procedureName) throws SQLException {
        LOG.info("Prüfen ob {} Procedure vorhanden ist.", procedureName);
        try (PreparedStatement stmt = connection.prepareStatement("SELECT * FROM RDB$PROCEDURES WHERE lower(RDB$PROCEDURE_NAME) = ?")) {
            stmt.setString(1, procedureName.toLowerCase());
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    LOG.info("{} Procedure ist nicht vorhanden.", procedureName);
                    return;
                }
            }
        }
        try (PreparedStatement stmt = connection.prepareStatement("DROP PROCEDURE " + procedureName)) {
            stmt.execute();
            LOG.info("{} Procedure wurde gelöscht.", procedureName);
        }
    }

    private void dropExceptionIfExists(Connection connection, String exceptionName) throws SQLException {
        LOG.info("Prüfen ob {} Exception vorhanden ist.", exceptionName);
        try (PreparedStatement stmt = connection.prepareStatement("SELECT * FROM RDB$EXCEPTIONS WHERE lower(RDB$EXCEPTION_NAME) = ?")) {
            stmt.setString(1, exceptionName.toLowerCase());
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    LOG.info("{} Exception ist nicht vorhanden.", exceptionName);
                    return;
                }
            }
        }
        try (PreparedStatement stmt = connection.prepareStatement("DROP EXCEPTION " + exceptionName)) {
            stmt.execute();
            LOG.info("{} Exception wurde gelöscht.", exceptionName);
        }
    }

    /**
     * Konvertiert alle UDF Funktionen in der Datenbank.
     *
     * @throws SQLException Fehler beim Zugriff auf die Datenbank.
     */
    public void convertUDFFunctions() throws SQLException {
        DatabaseUtils.convertUDFFunctions(databaseConfig.getTargetDatabaseConnectionInfo());
    }

    public List<ConnectionInfo> getConnections() throws SQLException {
        return DatabaseUtils.getConnectionInfoList(databaseConfig.getSourceDatabaseConnectionInfo());
    }

    public void loadDatabaseVersionInfo() throws SQLException {
        DatabaseVersionInfo versionInfo = DatabaseUtils.getInfo(databaseConfig.getSourceDatabaseConnectionInfo());
        // Overwrites any earlier version info. setupConfig relies on this each time it switches
        // the source server.
        databaseConfig.setVersionInfo(versionInfo);
    }

    private void loadDataVersionInfo() throws SQLException {
        // Leaves the data version info unchanged when the source has no GDIDEF table.
        if (DatabaseUtils.hasTable(databaseConfig.getSourceDatabaseConnectionInfo(), "GDIDEF")) {
            Version version = DatabaseUtils.getDataVersion(databaseConfig.getSourceDatabaseConnectionInfo());
            databaseConfig.setDataVersionInfo(version);
        }
    }

    /**
     * Fehler zu den Datenbanken.
     *
     * @return Liste mit den Fehlern.
     */
    public List<Throwable> getErrors() {
        List<Throwable> errors = new ArrayList<>();
        // The order is data version, then source server, then target server.
        if (Objects.nonNull(databaseConfig.getDataVersionThrowable())) {
            errors.add(databaseConfig.getDataVersionThrowable());
        }
        if (Objects.nonNull(databaseConfig.getSourceServerThrowable())) {
            errors.add(databaseConfig.getSourceServerThrowable());
        }
        if (Objects.nonNull(databaseConfig.getTargetServerThrowable())) {
            errors.add(databaseConfig.getTargetServerThrowable());
        }
        return errors;
    }

    /**
     * Löscht alle Fehler.
     */
    public void clearErrors() {
        // Only the errors are reset. Source and target server stay assigned.
        databaseConfig.setDataVersionThrowable(null);
        databaseConfig.setSourceServerThrowable(null);
        databaseConfig.setTargetServerThrowable(null);
    }

    /**
     * Prüft ob dieser Server als Quellserver benutzt werden kann.
     *
     * @param serverInfo Server Informationen
     * @return {@code true} wenn dieser Server als Quellserver benutzt werden kann, {@code false} wenn nicht.
     */
    protected abstract boolean isDatabaseServerValidSource(ServerInfo serverInfo);

    /**
     * Hostname für die Datenbank.
     *
     * @return Hostname für die Datenbank.
     */
    protected abstract String getHost();

    /**
     * Port für die Datenbank.
     *
     * @return Port für die Datenbank.
     */
    protected abstract Integer getPort();

    /**
     * Prüft ob dieser Server als Zielserver benutzt werden kann.
     *
     * @param serverInfo Server Informationen
     * @return {@code true} wenn dieser Server als Zielserver benutzt werden kann, {@code false} wenn nicht.
     */
    protected abstract boolean isDatabaseServerValidTarget(ServerInfo serverInfo);

    /**
     * Hostname für den Zielserver.
     *
     * @return Hostname für den Zielserver.
     */
    protected abstract String getTargetServerHost();

    /**
     * Erstellt eine {@link OdsAlreadyUpdatedException} Exeption mit passender Nachricht für diesen Server.
     *
     * @param serverInfo Server
     * @return Fehlermeldung.
     */
    protected OdsAlreadyUpdatedException buildNoConvertException(ServerInfo serverInfo) {
        // Requires serverInfo to have a non-null version.
        return new OdsAlreadyUpdatedException("Die Datenbank kann nicht konvertiert werden, da diese schon die passende ODS Version für Firebird " + serverInfo.getVersion().onlyMajorMinor() + " hat");
    }

    /**
     * Assoziiert die Datenbank mit dem passenden Quell- und Zielserver.
     *
     * @param minDataVersion Mindestdatenversion
     */
    public void setupConfig(Version minDataVersion) {
        LOG.info("Assoziiere Server für \"{}\"", databaseConfig.getDatabasePath());

        String host = getHost();
        Integer port = getPort();
        // Without a target server for this host, no source server is searched at all.
        Optional<ServerInfo> targetOpt = Data.getTargetServerForHost(getTargetServerHost());
        if (targetOpt.isPresent()) {
            databaseConfig.setTargetServer(targetOpt.get());

            String errorMsg = "Es konnte kein passender Firebird Quellserver für die Konvertierung gefunden werden";
            // Throwable wird in jedem Fall geloggt
            Consumer<Throwable> setException = (Throwable t) -> {
                // Resets the source server, so a failed candidate is never left as the source.
                // Each failure replaces the previous one, so only the last is kept.
                databaseConfig.setSourceServer(null);
                databaseConfig.setSourceServerThrowable(new RuntimeException(errorMsg, t));
                LOG.error(t);
            };
            // Copied into a mutable list because it is sorted in place. The host comparison
            // ignores case, and servers without a version are excluded.
            List<ServerInfo> servers = new ArrayList<>(Data.getServers(s -> Objects.nonNull(s.getVersion()) && host.equalsIgnoreCase(s.getServerConnectionInfo().getHost())));
            // Reverse natural order of ServerInfo, so the candidate that compares greatest is
            // tried first.
            servers.sort(Comparator.reverseOrder());
            for (ServerInfo server : servers) {
                // Objects.equals makes a null port match only a server whose port is also null.
                if (!Objects.equals(port, server.getServerConnectionInfo().getPort())) {
                    continue;
                }
                databaseConfig.setSourceServer(server);
                try {
                    loadDatabaseVersionInfo();
                } catch (SQLException firstTryError) {
                    // Only a shutdown error leads to a restart attempt. Any other error is
                    // recorded and the next candidate is tried.
                    if (!FBErrorTyp.IS_DB_SHUTDOWN.isSQLError(firstTryError)) {
                        // Kein shutdown -> nächsten Server prüfen
                        setException.accept(firstTryError);
                        continue;
                    }
                    try {
                        // Datenbank automatisch starten, damit die Versionsinformationen geladen werden können
                        LOG.info("Datenbank {} auf dem Host {} wurde heruntergefahren, es wird versucht diese zu starten", databaseConfig.getDatabasePath().toString(), databaseConfig.getSourceServer().getServerConnectionInfo().getHost());
                        // The database stays started after this, even if the second load fails.
                        startSource();
                        loadDatabaseVersionInfo();
                    } catch (SQLException secondTryError) {
                        setException.accept(secondTryError);
                        continue;
                    }
                }
                // Server gefunden!
                break;
            }
            // Dialekt 0: der gefundene Server passt nicht zur Datenbank -> anhand der Datenbankversion erneut suchen
            if (Objects.nonNull(databaseConfig.getSourceServer())
                    && Objects.nonNull(databaseConfig.getSourceServer().getVersion())
                    && Objects.nonNull(databaseConfig.getVersionInfo())
                    && databaseConfig.getVersionInfo().databaseDialect() == 0) {
                // A dialect of 0 from the server found by port is taken as a mismatch. The search
                // restarts over the same host candidates, this time matched by database version,
                // and the port is no longer checked here or in the ODS fallback.
                databaseConfig.setSourceServer(null);
                databaseConfig.setSourceServerThrowable(null);

                for (ServerInfo server : servers) {
                    if (!databaseConfig.getVersionInfo().databaseVersion().matches(server.getVersion())) {
                        // nicht passende Version wird übersprungen
                        continue;
                    }
                    databaseConfig.setSourceServer(server);
                    databaseConfig.setSourceServerThrowable(null);
                    try {
                        loadDatabaseVersionInfo();
                        // A server is accepted only once it reports a dialect above 0. If no
                        // matching server does, the last matched server stays set, so the ODS
                        // fallback below is skipped.
                        if (Objects.nonNull(databaseConfig.getVersionInfo()) && databaseConfig.getVersionInfo().databaseDialect() > 0) {
                            // Server gefunden!
                            break;
                        }
                    } catch (SQLException e) {
                        // The first SQL error ends the whole search. The kept throwable also keeps
                        // the ODS fallback from running.
                        databaseConfig.setSourceServer(null);
                        databaseConfig.setSourceServerThrowable(e);
                        LOG.error(databaseConfig.getSourceServerThrowable());
                        break;
                    }
                }

                // Es wurde kein Server gefunden der den Dialect zurückgegeben hat... -> vereinfacht vergleichen (ODS Version)
                if (Objects.isNull(databaseConfig.getSourceServer()) && Objects.isNull(databaseConfig.getSourceServerThrowable())) {
                    // Nur Major ODS Version vergleichen
                    for (ServerInfo server : servers) {
                        // Compares only the major ODS of the database with the ODS that mapFB
                        // derives from the server version.
                        if (databaseConfig.getVersionInfo().odsVersion().getMajor() == FBUtils.mapFB(server.getVersion()).getMajor()) {
                            databaseConfig.setSourceServer(server);
                            databaseConfig.setSourceServerThrowable(null);

                            try {
                                loadDatabaseVersionInfo();
                                if (Objects.nonNull(databaseConfig.getVersionInfo()) && databaseConfig.getVersionInfo().databaseDialect() > 0) {
                                    break;
                                    // Server gefunden!
                                }
                            } catch (SQLException e) {
                                databaseConfig.setSourceServer(null);
                                databaseConfig.setSourceServerThrowable(e);
                                LOG.error(databaseConfig.getSourceServerThrowable());
                                break;
                            }
                        }
                    }
                }
            }
            // Without a source server, a recorded cause is wrapped again in errorMsg and the
            // method returns before the data version check. Without a cause, a bare error is set
            // and the check still runs.
            if (Objects.isNull(databaseConfig.getSourceServer())) {
                if (!Objects.isNull(databaseConfig.getSourceServerThrowable())) {
                    databaseConfig.setSourceServerThrowable(new RuntimeException(errorMsg, databaseConfig.getSourceServerThrowable()));
                    LOG.error(databaseConfig.getSourceServerThrowable());
                    return;
                } else {
                    databaseConfig.setSourceServerThrowable(new RuntimeException(errorMsg));
                    LOG.error(databaseConfig.getSourceServerThrowable());
                }
            } else {
                // Prüfen ob Quell- und Zielserver dieselbe Version haben (ab Firebird 4 zusätzlich die ODS Version)

                Version targetODS = FBUtils.mapFB(targetOpt.get().getVersion());

                // From Firebird 4 on, the same major.minor version alone does not block
                // conversion. It is refused only if the database ODS is already at or above the
                // target ODS. Below 4, the same major.minor always refuses. The method goes on to
                // the data version check either way.
                if (targetOpt.get().getVersion().isGreaterThanOrEqualTo(Version.of(4))) {
                    if (databaseConfig.getSourceServer().getVersion().onlyMajorMinor().matches(targetOpt.get().getVersion().onlyMajorMinor()) && databaseConfig.getVersionInfo().odsVersion().isGreaterThanOrEqualTo(targetODS)) {
                        databaseConfig.setTargetServerThrowable(buildNoConvertException(targetOpt.get()));
                        LOG.error(databaseConfig.getTargetServerThrowable());
                    }
                } else if (databaseConfig.getSourceServer().getVersion().onlyMajorMinor().matches(targetOpt.get().getVersion().onlyMajorMinor())) {
                    databaseConfig.setTargetServerThrowable(buildNoConvertException(targetOpt.get()));
                    LOG.error(databaseConfig.getTargetServerThrowable());
                }
            }

            // ===== Mindest-Datenversion prüfen ====
            if (databaseConfig.isMainDatabase()) {
                try {
                    loadDataVersionInfo();
                    if (Objects.nonNull(databaseConfig.getDataVersionInfo()) && !databaseConfig.getDataVersionInfo().isGreaterThanOrEqualTo(minDataVersion)) {
                        databaseConfig.setDataVersionThrowable(new RuntimeException("Die Datenversion entspricht nicht der erforderlichen Mindestversion " + "(%s)".formatted(minDataVersion)));
                    }
                } catch (SQLException e) {
                    databaseConfig.setDataVersionThrowable(new RuntimeException("Es konnte keine Datenversion ermittelt werden", e));
                    LOG.error("Es konnte keine Datenversion ermittelt werden", e);
                }
            }
        } else {
            databaseConfig.setTargetServer(null);
            // Kein Zielserver gefunden...
            databaseConfig.setTargetServerThrowable(new RuntimeException("Es konnte kein passender Firebird Zielserver für die Konvertierung auf dem Host \"" + getHost() + "\" gefunden werden"));
            LOG.error(databaseConfig.getTargetServerThrowable());
        }
    }

    public void backup() throws SQLException, IOException, InterruptedException {
        FBUtils.backupDatabase(databaseConfig.getSourceDatabaseConnectionInfo(), getDatabaseBackupPathAsString());
    }

    public void restoreNewFB() throws SQLException, IOException, InterruptedException {
        // The backup path is derived from the source database path, even though the restore goes
        // to the target.
        FBUtils.restoreDatabase(databaseConfig.getTargetDatabaseConnectionInfo(), getDatabaseBackupPathAsString());
    }

    public void restoreOldFB() throws SQLException, IOException, InterruptedException {
        FBUtils.restoreDatabase(databaseConfig.getSourceDatabaseConnectionInfo(), getDatabaseBackupPathAsString());
    }

    public void zipOldDatabase() throws IOException {
        // Requires a source server to be set. On a remote host, the old database file is left
        // untouched.
        String host = databaseConfig.getSourceServer().getServerConnectionInfo().getHost();
        if (LocalhostUtils.isLocalHost(host)) {
            ZipUtils.moveFileIntoZip(databaseConfig.getDatabasePath(), Data.getZipPath());
        }
    }

    /**
     * Bestimmt den Pfad zu einer Backupdatei anhand der Quelldatenbank und dem übergebenen Root Verzeichnis.
     *
     * @param root Root Verzeichnis.
     * @return Den Pfad zu der Backupdatei oder {@code null}, wenn Datenbankpfad oder Root Verzeichnis fehlen.
     */
    public String getDatabaseBackupPathAsString(Path root) {
        if (Objects.isNull(databaseConfig.getDatabasePath()) || Objects.isNull(root)) {
            return null;
        }

        // The last extension is replaced by .fbk. For example "KUNDE.FDB" becomes "KUNDE.fbk",
        // "db.old.fdb" becomes "db.old.fbk", and "daten" becomes "daten.fbk".
        String s = databaseConfig.getDatabasePath().getFileName().toString();
        int pos = s.lastIndexOf(".");
        // A dot at position 0 is kept, so ".fdb" becomes ".fdb.fbk".
        if (pos > 0) {
            s = s.substring(0, pos);
        }
        s = s + ".fbk";
        // With root "/backup", "KUNDE.FDB" yields "/backup/KUNDE.fbk".
        Path backupPath = root.resolve(s);
        return backupPath.toString();
    }

    /**
     * Bestimmt den Pfad zu einer Backupdatei im Backup-Root-Verzeichnis.
     *
     * @return Pfad zu einer Backupdatei oder {@code null}, wenn die Backupdatei neben der Quelldatenbank liegen soll.
     */
    public String getDatabaseBackupPathAsString() {
        // The null returned here is passed unchanged to FBUtils by backup and both restore
        // methods.
        if (!Data.isFbkBesideFdb()) {
            return getDatabaseBackupPathAsString(Data.getFbkRootPath());
        } else {
            return null;
        }
    }

    /**
     * Speichert die {@link DatabaseConfig Datenbank-Konfiguration} in die Konfigurationsdatei.
     *
     * @throws IOException Speichern nicht möglich.
     */
    public abstract void saveConfig() throws IOException;
}
