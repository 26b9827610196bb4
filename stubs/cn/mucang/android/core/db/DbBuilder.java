// Stand-in for the core SDK's DbBuilder: names the database, its create-SQL asset, version and upgrade step.
package cn.mucang.android.core.db;

public class DbBuilder {

    private String dbName;
    private String createSqlFile;
    private int version = 1;
    private Db.UpgradeCallback upgradeCallback;

    public DbBuilder setDbName(String dbName) {
        this.dbName = dbName;
        return this;
    }

    /** An asset of SQL statements separated by ";", run when the database is created. */
    public DbBuilder setCreateSqlFile(String createSqlFile) {
        this.createSqlFile = createSqlFile;
        return this;
    }

    public DbBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public DbBuilder setUpgradeCallback(Db.UpgradeCallback upgradeCallback) {
        this.upgradeCallback = upgradeCallback;
        return this;
    }

    public Db build() {
        return new Db(dbName, createSqlFile, version, upgradeCallback);
    }
}
