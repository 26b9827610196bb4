// Stand-in for the core SDK's SqlQuery: SQL text with its bind arguments.
package cn.mucang.android.core.db;

import java.util.ArrayList;
import java.util.List;

public class SqlQuery {

    private final String sql;
    private final List<String> arguments = new ArrayList<>();

    public SqlQuery(String sql) {
        this.sql = sql;
    }

    public SqlQuery addArgument(String argument) {
        arguments.add(argument);
        return this;
    }

    String getSql() {
        return sql;
    }

    String[] getArguments() {
        return arguments.toArray(new String[arguments.size()]);
    }
}
