/*
 * Wraps one MySQL connection and builds SQL from table metadata: getTableStructure and
 * getPrimaryKeys return column names joined by commas, and the other methods split that text to
 * build SELECT, INSERT, UPDATE and DELETE statements and to render a table as an HTML form. Row
 * values arrive as one comma-separated string, and the literal "invalid" (or null) marks a value
 * to reject or skip. The connection is opened by the constructor and shared by every method until
 * closeConnection. Errors are printed and swallowed, so callers see an empty or partial result, 0,
 * null or no change rather than an exception.
 */
package dataaccess;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class DataBaseConnection {
    /**
     * Shared by every query method; if openConnection fails it stays null, and each later call
     * fails inside its own catch block.
     */
    private Connection con;
    /**
     * Reused by getNumberofRecords and getTableContent; under JDBC, running a new query on a
     * Statement closes its previous ResultSet, so each result must be fully read before the next
     * call on st.
     */
    private Statement st;
    public DataBaseConnection(){ openConnection(); }

    // deschide conexiunea cu baza de date
    public void openConnection() {
        try {
            // Loads the MySQL driver class so DriverManager can resolve the jdbc:mysql URL.
            Class.forName("com.mysql.jdbc.Driver");
            con = DriverManager.getConnection("jdbc:mysql://localhost:3306/librarie", "root", "******");
            // Scroll-sensitive, updatable result sets are requested, though the methods below only
            // read forward with next().
            st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        }catch(Exception e){
            // The exception is swallowed, so a failed open leaves con and st unset with no signal
            // to the caller.
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
    }

    // inchide conexiunea cu baza de date
    public void closeConnection() {
        try{
            // Closing the connection also releases statements created from it, including st.
            con.close();
        }catch(Exception e){
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
    }

    // determina daca sintaxa valorilor dintr-o lista este corecta
    public boolean isValid(ArrayList<String> al) {
        // An empty list has nothing to reject and yields true.
        for(String value : al) {
            if(!isValid(value))
                return false;
        }
        return true;
    }

    // determina daca sintaxa unei valori este corecta
    public boolean isValid(String value) {
        // The exact, case-sensitive text "invalid" is the rejection marker; any other string,
        // including an empty one, passes.
        return (value != null && !value.equals("invalid"));
    }

    // intoarce descrierea structurii unei tabele - caracterul "," separa numele atributelor
    public String getTableStructure(String tableName) {
        // The table must have at least one column: with none, lastIndexOf below returns -1 and
        // substring throws outside the try block.
        String data = new String();
        // Catalog and schema are passed as null, so tableName is matched as a metadata pattern
        // across whatever the connection can see.
        try (ResultSet rs = con.getMetaData().getColumns(null, null, tableName, null)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                data += columnName + ",";
            }
        } catch (Exception e) {
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        // Drops the trailing comma, e.g. columns a and b give "a,b," and then "a,b".
        return data.substring(0, data.lastIndexOf(","));
    }

    // decide daca un nume reprezinta un atribut al unei tabele
    public boolean isAttributeOfTable(String tableName, String colName) {
        // Matching is exact and case-sensitive, and every call repeats the metadata lookup.
        StringTokenizer st = new StringTokenizer(getTableStructure(tableName), ",");
        while(st.hasMoreTokens()) {
            String current = st.nextToken();
            if(current.equals(colName))
                return true;
        }
        return false;
    }

    // obtinem cheia primara pentru o tabela
    public String getPrimaryKeys(String tableName) {
        String keyName = new String();
        try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, tableName)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                // A composite key gives several names, e.g. "a,b"; they appear in the order the
                // metadata result returns them.
                keyName += columnName + ",";
            }
        } catch (Exception e) {
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        // A table without a primary key yields an empty string instead of calling substring with
        // -1.
        return keyName.isEmpty() ? keyName : keyName.substring(0, keyName.lastIndexOf(","));
    }

    // valoarea cheii primare (atributele keyNames) pentru inregistrarea curenta - caracterul "," separa valorile
    private String getKeyValue(ResultSet rs, String keyNames) throws Exception {
        String keyValue = new String();
        StringTokenizer st = new StringTokenizer(keyNames, ",");
        while(st.hasMoreTokens())
            keyValue += rs.getString(st.nextToken()) + ",";
        return keyValue.substring(0, keyValue.lastIndexOf(","));
    }

    // inlocuieste caracterele speciale HTML dintr-o valoare afisata in pagina
    private String escapeHtml(String value) {
        // String.valueOf turns null into "null"; & is replaced first so the entities added by
        // later replacements are not escaped twice.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // decide daca un atribut face parte din cheia primara
    public boolean isPrimaryKey(String tableName, String colName) {
        // Same scan as isAttributeOfTable, but over the key columns only.
        StringTokenizer st = new StringTokenizer(getPrimaryKeys(tableName), ",");
        while(st.hasMoreTokens()) {
            String current = st.nextToken();
            if(current.equals(colName))
                return true;
        }
        return false;
    }

    // obtinem numarul inregistrarilor dintr-o tabela
    public int getNumberofRecords(String tableName) {
        // The table name is concatenated, since JDBC parameters can bind only values, not
        // identifiers.
        String finalString = "SELECT COUNT(*) FROM " + tableName;
        try {
            // The result set is not closed here; it stays open until st runs its next query.
            ResultSet rs = st.executeQuery(finalString);
            if(rs.next()) {
                // No row or any error falls through to 0.
                return Integer.parseInt(rs.getString(1));
            }
        }catch (Exception e) {
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    // obtine continutul unui tabel
    public String getTableContent(String tableName, String condition, String order_by, String group_by,
                                  boolean editable, String editKey, ArrayList<String> editColumns) {
        ArrayList<String> al = new ArrayList<String>();
        // Column names in metadata order; they drive the header cells, each row's cells and the
        // insert row.
        StringTokenizer tokenizer = new StringTokenizer(getTableStructure(tableName), ",");
        while(tokenizer.hasMoreTokens()) {
            String col = tokenizer.nextToken();
            al.add(col);
        }

        // Clauses are added only when non-null and non-empty, in the order SQL requires: WHERE,
        // GROUP BY, then ORDER BY.
        String finalString = "SELECT " + getTableStructure(tableName) + " FROM " + tableName +
                             ((condition != null && !condition.equals("")) ? (" WHERE " + condition) : "") +
                             ((group_by != null && !group_by.equals("")) ? (" GROUP BY " + group_by) : "") +
                             ((order_by != null && !order_by.equals("")) ? (" ORDER BY " + order_by) : "");

        String content = new String();

        System.out.println("interogare: " + finalString);
        // The query text is echoed at the top of the returned HTML.
        content += finalString + "<br/>\n";
        content += "<table  bgcolor=\"#ffffff\" border=\"0\" cellpadding=\"4\" cellspacing=\"1\"><tbody>\n";
        content += "<tr>\n";
        for(String column : al)
            content += "<th>" + column + "</th>\n";
        if(editable) {
            // Two blank header cells sit above the per-row Editare and Stergere buttons.
            content += "<th></th><th></th>\n";
        }
        if(editColumns != null) {
            for(String extraColumn : editColumns) {
                content += "<th>" + extraColumn + "</th>\n";
            }
        }
        content += "</tr>\n";
        try {
            ResultSet rs = st.executeQuery(finalString);
            // Key metadata is read through con rather than st, so the open rs is not closed by
            // this call.
            String keyNames = getPrimaryKeys(tableName);
            while(rs.next()) {
                content += "<tr  bgcolor=\"#ebebeb\">\n";
                // Without a primary key getKeyValue throws, the catch below ends the table body,
                // and no data rows appear.
                String keyValue = getKeyValue(rs, keyNames);
                boolean enter = false;
                // editKey must equal the comma-joined key text exactly, e.g. "3,7", to put that
                // row into edit mode.
                if(editKey != null && editKey.equals(keyValue)) {
                    enter = true;
                }
                for(String column : al) {
                    if (editable && enter) {
                        // Inputs are named column_key, e.g. a_3,7, so a submitted value carries
                        // both its column and its row.
                        content += "<td><input type=\"text\" name=\"" + column + "_" + escapeHtml(keyValue) + "\"" +
                                " value=\"" + escapeHtml(rs.getString(column)) + "\"" + "/></td>\n";
                    } else content += "<td>" + escapeHtml(rs.getString(column)) + "</td>\n";
                }
                if(editable) {
                    // The button name carries editare2 for the row already in edit mode and
                    // editare1 for other rows, followed by the row key.
                    content += "<td><input type=\"submit\" name=\"editare" + (enter ? "2" : "1") + "_" + escapeHtml(keyValue) +
                               "\" value=\"Editare\"></td>";
                    content += "<td><input type=\"submit\" name=\"stergere_" + escapeHtml(keyValue) +
                               "\" value=\"Stergere\"></td>\n";
                }
                if(editColumns != null) {
                    for(String extraColumn : editColumns) {
                        // Each extra column adds a small empty input per row, named
                        // extraColumn_key.
                        content += "<td><input type=\"text\" name=\"" + extraColumn + "_" + escapeHtml(keyValue) + "\"" +
                                   " size=\"2\"></td>\n";
                    }
                }
                content += "</tr>\n";
            }

            // A trailing row holds one input per column, named column_adaugare, and an Adaugare
            // button spanning the two button columns; when not editable the row is empty.
            content += "<tr  bgcolor=\"#ebebeb\">\n";
            if(editable) {
                for (String column : al)
                    content += "<td><input type=\"text\" name=\"" + column + "_adaugare" + "\" /></td>\n";
                content += "<td align=\"center\" colspan=\"2\"><input type=\"submit\" name=\"adaugare\" value=\"Adaugare\"></td>\n";
            }
            content += "</tr>\n";
        } catch (Exception e) {
            // Rows built before the failure are kept, and the table is still closed below.
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        content += "</tbody></table>\n";
        return content;
    }

    // obtine valoarea unui atribut pentru o inregistrare specificata
    public String getAttributeValue(String tableName, String colName, String key_value) {
        // The whole getPrimaryKeys text is placed before =?, so this lookup is built for a
        // single-column key; the value itself is bound as a parameter.
        String finalString = "SELECT " + colName + " FROM " + tableName +
                             " WHERE " + getPrimaryKeys(tableName) + "=?";

        System.out.println("interogare : " + finalString);
        try (PreparedStatement ps = con.prepareStatement(finalString)) {
            ps.setString(1, key_value);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                // Only the first matching row is read; no match or an error returns null.
                return rs.getString(colName);
            }
        } catch (Exception e) {
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    // pentru adaugarea inregistrarilor intr-un tabel
    public void insertRecordsIntoTable(String tableName, String colValue, PrintWriter out) {
        ArrayList<String> col = new ArrayList<String>(); // coloanele tabelului
        ArrayList<String> val = new ArrayList<String>(); // valorile ce vor fi inserate pe coloane

        StringTokenizer structure = new StringTokenizer(getTableStructure(tableName), ",");
        // StringTokenizer skips empty tokens, so "1,,x" yields two values, and no value can
        // contain a comma.
        StringTokenizer values = new StringTokenizer(colValue, ",");
        while(structure.hasMoreTokens())
            col.add(structure.nextToken());
        while(values.hasMoreTokens())
            val.add(values.nextToken());

        // The insert runs only if no value is the "invalid" marker; otherwise nothing is written,
        // not even the query echo.
        if(isValid(val)) {
            String finalString = "INSERT INTO " + tableName + " (";
            for (String column : col)
                finalString += column + ", ";
            // Cutting at the last comma drops the trailing ", ", e.g. "INSERT INTO t (a, b) VALUES
            // (".
            finalString = finalString.substring(0, finalString.lastIndexOf(",")) + ") VALUES (";
            for (String value : val)
                finalString += "?,";
            finalString = finalString.substring(0, finalString.lastIndexOf(",")) + ");";

            System.out.println("interogare : " + finalString);
            // The SQL with placeholders, not the values, is echoed to the page.
            out.println(finalString + "<br/>\n");
            try (PreparedStatement ps = con.prepareStatement(finalString)) {
                int index = 1;
                // Values are bound in the order given, starting at parameter 1, matching the
                // column order from getTableStructure.
                for (String value : val)
                    ps.setString(index++, value);
                ps.executeUpdate();
            } catch (Exception e) {
                System.out.println("exceptie : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // pentru editarea inregistrarilor dintr-un tabel
    public void updateRecordsIntoTable(String tableName, String colValue, PrintWriter out) {
        ArrayList<String> col = new ArrayList<String>(); // coloanele tabelului
        ArrayList<String> val = new ArrayList<String>(); // valorile ce vor fi inserate pe coloane

        StringTokenizer structure = new StringTokenizer(getTableStructure(tableName), ",");
        StringTokenizer values = new StringTokenizer(colValue, ",");
        while(structure.hasMoreTokens())
            col.add(structure.nextToken());
        while(values.hasMoreTokens())
            val.add(values.nextToken());

        String finalString = "UPDATE " + tableName + " SET ";
        String condition = " WHERE ";

        ArrayList<String> setValues = new ArrayList<String>();
        ArrayList<String> keyValues = new ArrayList<String>();
        boolean flag = false; // daca a fost vreo valoare care s-a modificat
        Iterator<String> it1 = col.iterator();
        Iterator<String> it2 = val.iterator();
        // Columns and values are paired by position; extra entries in the longer list are ignored.
        while(it1.hasNext() && it2.hasNext()) {
            String column = it1.next();
            String value = it2.next();
            // A null or "invalid" value leaves its column out of both SET and WHERE.
            if(value != null && !value.equals("invalid")) {
                // Key columns go into the WHERE clause, all others into SET; each check repeats
                // the key metadata lookup.
                if (isPrimaryKey(tableName, column)) {
                    condition += column + "=? AND ";
                    keyValues.add(value);
                } else {
                    flag = true;
                    finalString += column + "=?, ";
                    setValues.add(value);
                }
            }
        }

        // With no non-key value to set, no UPDATE is built or echoed.
        if(flag) {
            int pos = finalString.lastIndexOf(",");
            // Cuts off the trailing ", " after the last SET pair.
            if(pos == -1) pos = finalString.length();
            finalString = finalString.substring(0, pos);

            int pos2 = condition.lastIndexOf("AND");
            if(pos2 == -1) pos2 = condition.length();
            else pos2--;
            condition = condition.substring(0,pos2);
            finalString += condition + ";";

            System.out.println("interogare: " + finalString);
            out.println(finalString + "<br>\n");
            try (PreparedStatement ps = con.prepareStatement(finalString)) {
                int index = 1;
                // SET values are bound before key values because their placeholders come first in
                // the statement.
                for (String value : setValues)
                    ps.setString(index++, value);
                for (String value : keyValues)
                    ps.setString(index++, value);
                ps.executeUpdate();
            } catch (Exception e) {
                System.out.println("exceptie : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // stergerea inregistrarilor dintr-un tabel
    public void deleteRecordsFromTable(String tableName, String colValue, PrintWriter out) {
        ArrayList<String> col = new ArrayList<String>(); // coloanele cheii primare
        ArrayList<String> val = new ArrayList<String>(); // valorile atribuite cheii primare

        // Only key columns are read here, so colValue must list the key values in the same order,
        // e.g. "3,7" for key "a,b".
        StringTokenizer structure = new StringTokenizer(getPrimaryKeys(tableName), ",");
        StringTokenizer values = new StringTokenizer(colValue, ",");
        while(structure.hasMoreTokens())
            col.add(structure.nextToken());
        while(values.hasMoreTokens())
            val.add(values.nextToken());

        // Any "invalid" value cancels the delete.
        if(isValid(val)) {
            String finalString = "DELETE FROM " + tableName + " WHERE ";
            ArrayList<String> keyValues = new ArrayList<String>();
            Iterator<String> it1 = col.iterator();
            Iterator<String> it2 = val.iterator();
            while (it1.hasNext() && it2.hasNext()) {
                finalString += it1.next() + "=? AND ";
                keyValues.add(it2.next());
            }

            int pos = finalString.lastIndexOf("AND");
            if(pos==-1) pos = finalString.length();
                // Removes the final AND but keeps the space before it, giving e.g. "DELETE FROM t
                // WHERE a=? AND b=? ;".
                finalString = finalString.substring(0, pos) + ";";

            System.out.println("interogare: " + finalString);
            out.println(finalString + "<br>\n");
            try (PreparedStatement ps = con.prepareStatement(finalString)) {
                int index = 1;
                // Placeholders are bound in key-column order, starting at 1.
                for (String value : keyValues)
                    ps.setString(index++, value);
                ps.executeUpdate();
            } catch (Exception e) {
                System.out.println("exceptie : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    // obtine rolul utilizatorului (1 - administrator, 2 - client, 0 - utilizator nelogat)
    public int getUserRole(String userName, String password) {
        // Both the user name and the password are bound as parameters and compared as stored.
        String finalString = "SELECT rol FROM utilizatori WHERE numeutilizator=? AND parola=?";
        System.out.println("interogare: " + finalString);
        try (PreparedStatement ps = con.prepareStatement(finalString)) {
            ps.setString(1, userName);
            ps.setString(2, password);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                // A NULL role makes this switch throw, which the catch turns into 0; any unlisted
                // role also returns 0.
                switch (rs.getString("rol")) {
                    case "administrator":
                        return 1;
                    case "client":
                        return 2;
                    default: return 0;
                }
            }
        } catch (Exception e) {
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        // No matching user or any error also gives 0.
        return 0;
    }

    // obtine utilizatorul pentru afisare
    public String getUserDisplayName(String userName, String password) {
        String finalString = "SELECT prenume, nume FROM utilizatori WHERE " +
                             "numeutilizator=? AND parola=?";
        System.out.println("interogare: " + finalString);
        try (PreparedStatement ps = con.prepareStatement(finalString)) {
            ps.setString(1, userName);
            ps.setString(2, password);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                // First name and surname are joined by one space; a NULL part appears as "null",
                // and no match returns null.
                return rs.getString("prenume") + " " + rs.getString("nume");
            }
        }catch (Exception e){
            System.out.println("exceptie : " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
