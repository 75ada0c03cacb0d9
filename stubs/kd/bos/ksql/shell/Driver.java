package kd.bos.ksql.shell;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 替身：平台的 KSQL 翻译 JDBC 驱动（外部 ksql 模块）。接受 jdbc:ksql:&lt;原生 URL&gt;，
 * 把本工程用到的 KSQL 写法翻译成 MariaDB SQL 后交给原生驱动（如 MariaDB 驱动）执行。
 */
public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:ksql:";

    /** 首个参数是 SQL 文本的方法 */
    private static final Set<String> SQL_METHODS = new HashSet<>(Arrays.asList(
            "prepareStatement", "prepareCall", "nativeSQL",
            "execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"));

    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_(?:USERTABLES|INDEXES)\\s+WHERE\\s+"
                    + "KSQL_(?:TABNAME|INDNAME)\\s*=\\s*'[^']*'\\s*\\)\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE = Pattern.compile(
            "CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX)", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection target = DriverManager.getConnection(nativeUrl(url), info == null ? new Properties() : info);
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
                new Class<?>[]{Connection.class}, new Handler(target, null));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        String nativeUrl = nativeUrl(url);
        return DriverManager.getDriver(nativeUrl).getPropertyInfo(nativeUrl, info);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static String nativeUrl(String url) {
        return "jdbc:" + url.substring(PREFIX.length());
    }

    /**
     * 翻译：去掉结尾分号；IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES|KSQL_INDEXES ...) CREATE ...
     * 改为 CREATE ... IF NOT EXISTS；CLOB 改为 LONGTEXT；DATEDIFF(a, b) 改为 a 到 b 的秒数。
     * DATETIME、now()、count(1) 等 MariaDB 原样支持。
     */
    static String translate(String sql) throws SQLException {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        Matcher guard = IF_NOT_EXISTS.matcher(s);
        if (guard.lookingAt()) {
            Matcher create = CREATE.matcher(s);
            if (!create.find(guard.end()) || create.start() != guard.end()) {
                throw new SQLSyntaxErrorException("KSQL guard must be followed by CREATE TABLE/INDEX: " + sql);
            }
            s = create.group() + " IF NOT EXISTS" + s.substring(create.end());
        }
        return rewrite(s);
    }

    private static String rewrite(String s) throws SQLException {
        StringBuilder out = new StringBuilder(s.length() + 16);
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = skipQuoted(s, i);
                out.append(s, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < s.length() && isWordChar(s.charAt(end))) {
                    end++;
                }
                String word = s.substring(i, end);
                int open = end;
                while (open < s.length() && Character.isWhitespace(s.charAt(open))) {
                    open++;
                }
                if ("CLOB".equalsIgnoreCase(word)) {
                    out.append("LONGTEXT");
                } else if ("DATEDIFF".equalsIgnoreCase(word) && open < s.length() && s.charAt(open) == '(') {
                    int close = closingParen(s, open);
                    List<String> args = splitArgs(s.substring(open + 1, close));
                    if (args.size() != 2) {
                        throw new SQLSyntaxErrorException("DATEDIFF takes 2 arguments: " + s);
                    }
                    out.append("TIMESTAMPDIFF(SECOND, ").append(rewrite(args.get(0).trim()))
                            .append(", ").append(rewrite(args.get(1).trim())).append(')');
                    end = close + 1;
                } else {
                    out.append(word);
                }
                i = end;
            } else if (Character.isDigit(c)) {
                // 数字后接字母（如 1e5）整体原样输出，避免被当作关键字
                int end = i;
                while (end < s.length() && isWordChar(s.charAt(end))) {
                    end++;
                }
                out.append(s, i, end);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** 返回引号段结束后的位置；支持反斜杠转义与重复引号 */
    private static int skipQuoted(String s, int start) throws SQLException {
        char q = s.charAt(start);
        int i = start + 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && q == '\'') {
                i += 2;
            } else if (c == q) {
                if (i + 1 < s.length() && s.charAt(i + 1) == q) {
                    i += 2;
                } else {
                    return i + 1;
                }
            } else {
                i++;
            }
        }
        throw new SQLSyntaxErrorException("unterminated quote: " + s);
    }

    private static int closingParen(String s, int open) throws SQLException {
        int depth = 0;
        int i = open;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = skipQuoted(s, i);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            }
            i++;
        }
        throw new SQLSyntaxErrorException("unbalanced parenthesis: " + s);
    }

    private static List<String> splitArgs(String s) throws SQLException {
        List<String> args = new ArrayList<>(2);
        int depth = 0;
        int from = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                i = skipQuoted(s, i);
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                args.add(s.substring(from, i));
                from = i + 1;
            }
            i++;
        }
        args.add(s.substring(from));
        return args;
    }

    /** 代理 Connection 与其创建的 Statement/PreparedStatement/CallableStatement，翻译传入的 SQL */
    private static final class Handler implements InvocationHandler {
        private final Object target;
        /** 语句代理所属的连接代理；连接自身为 null */
        private final Object connection;

        Handler(Object target, Object connection) {
            this.target = target;
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name) && args == null) {
                return System.identityHashCode(proxy);
            }
            if (connection != null && "getConnection".equals(name) && args == null) {
                return connection;
            }
            if (args != null && args.length > 0 && args[0] instanceof String && SQL_METHODS.contains(name)) {
                args[0] = translate((String) args[0]);
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (connection == null) {
                Class<?> type = result instanceof CallableStatement ? CallableStatement.class
                        : result instanceof PreparedStatement ? PreparedStatement.class
                        : result instanceof Statement ? Statement.class : null;
                if (type != null) {
                    return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type},
                            new Handler(result, proxy));
                }
            }
            return result;
        }
    }
}
