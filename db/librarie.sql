-- schema bazei de date librarie: tabela utilizatorilor citita la autentificare
CREATE TABLE IF NOT EXISTS utilizatori (
    numeutilizator VARCHAR(50) NOT NULL PRIMARY KEY,
    parola VARCHAR(50) NOT NULL,
    rol VARCHAR(20) NOT NULL,
    prenume VARCHAR(50),
    nume VARCHAR(50)
);
