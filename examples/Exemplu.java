/*
 * Runs one demo pass over the utilizatori table through a single DataBaseConnection: it inserts
 * two users, prints the table's structure, key and row count, logs each user in, edits one row,
 * renders the two rows as HTML, then deletes both and closes the connection. The deletes put the
 * table back to its starting count, so the demo can be run again.
 */
import dataaccess.DataBaseConnection;

import java.io.PrintWriter;

// exemplu de folosire a clasei DataBaseConnection pe tabela utilizatori
public class Exemplu {
    public static void main(String[] args) {
        PrintWriter out = new PrintWriter(System.out, true);
        DataBaseConnection db = new DataBaseConnection();

        // Field values go in the column order that getTableStructure reports: numeutilizator,
        // parola, rol, prenume, nume.
        db.insertRecordsIntoTable("utilizatori", "mara.i,parola1,administrator,Mara,Ionescu", out);
        db.insertRecordsIntoTable("utilizatori", "tudor.v,parola2,client,Tudor,Vasile", out);

        System.out.println("structura: " + db.getTableStructure("utilizatori"));
        System.out.println("cheia primara: " + db.getPrimaryKeys("utilizatori"));
        System.out.println("numar inregistrari: " + db.getNumberofRecords("utilizatori"));

        System.out.println("rol mara.i: " + db.getUserRole("mara.i", "parola1") +
                           ", nume afisat: " + db.getUserDisplayName("mara.i", "parola1"));
        System.out.println("rol tudor.v: " + db.getUserRole("tudor.v", "parola2") +
                           ", nume afisat: " + db.getUserDisplayName("tudor.v", "parola2"));

        // Fields passed as "invalid" keep their stored values, so only nume changes, from Vasile
        // to Vasilescu.
        db.updateRecordsIntoTable("utilizatori", "tudor.v,invalid,invalid,Tudor,Vasilescu", out);
        System.out.println("nume tudor.v: " + db.getAttributeValue("utilizatori", "nume", "tudor.v"));

        // Editable rendering with tudor.v as the row being edited, no grouping and no extra
        // columns.
        System.out.println(db.getTableContent("utilizatori", "numeutilizator IN ('mara.i','tudor.v')",
                                              "numeutilizator", null, true, "tudor.v", null));

        db.deleteRecordsFromTable("utilizatori", "mara.i", out);
        db.deleteRecordsFromTable("utilizatori", "tudor.v", out);
        System.out.println("numar inregistrari: " + db.getNumberofRecords("utilizatori"));
        // Closed last, since every call above uses this same connection.
        db.closeConnection();
    }
}
