-- Metro Planner's sample database: a part of the Madrid metro, built into
-- assets/metroplanner.sqlite.bin (gzipped) by the Maven build.
CREATE TABLE LINES (_id INTEGER PRIMARY KEY, LINE_ID INTEGER, NAME TEXT, LOGO_ID INTEGER, CIRCULAR INTEGER);
CREATE TABLE STATIONS (_id INTEGER PRIMARY KEY, LINE_UID INTEGER, NAME TEXT, STRETCH INTEGER);
CREATE TABLE TIMES (_id INTEGER PRIMARY KEY, STATION_UID INTEGER, DIRECTION_UID INTEGER, TIME TEXT, WEEK_DAY TEXT, FIRST_TRAIN TEXT);
CREATE TABLE HOLIDAYS (DATE TEXT);
CREATE INDEX TIMES_STATION_DIRECTION ON TIMES (STATION_UID, DIRECTION_UID);

-- LINE_ID orders the lines on the start screen; R is the branch Ópera - Príncipe Pío.
INSERT INTO LINES VALUES
  (1, 1, 'Línea 1', 1, 0),
  (2, 13, 'Ramal', 13, 0),
  (3, 6, 'Línea 6', 6, 1),
  (4, 7, 'Línea 7', 7, 0);

-- Stations in route order of _id. Línea 7 runs in two stretches that meet at Estadio
-- Metropolitano, stored once for each stretch.
INSERT INTO STATIONS VALUES
  (1, 1, 'Plaza de Castilla', 1), (2, 1, 'Cuatro Caminos', 1), (3, 1, 'Bilbao', 1), (4, 1, 'Sol', 1),
  (5, 1, 'Atocha', 1), (6, 1, 'Pacífico', 1), (7, 1, 'Valdecarros', 1),
  (8, 2, 'Ópera', 1), (9, 2, 'Príncipe Pío', 1),
  (10, 3, 'Laguna', 1), (11, 3, 'Oporto', 1), (12, 3, 'Legazpi', 1), (13, 3, 'Pacífico', 1),
  (14, 3, 'Manuel Becerra', 1), (15, 3, 'Avenida de América', 1), (16, 3, 'Cuatro Caminos', 1),
  (17, 3, 'Guzmán el Bueno', 1), (18, 3, 'Moncloa', 1), (19, 3, 'Príncipe Pío', 1),
  (20, 4, 'Pitis', 1), (21, 4, 'Guzmán el Bueno', 1), (22, 4, 'Gregorio Marañón', 1),
  (23, 4, 'Avenida de América', 1), (24, 4, 'Pueblo Nuevo', 1), (25, 4, 'Estadio Metropolitano', 1),
  (26, 4, 'Estadio Metropolitano', 2), (27, 4, 'Coslada Central', 2), (28, 4, 'San Fernando', 2),
  (29, 4, 'Hospital del Henares', 2);

INSERT INTO HOLIDAYS VALUES ('2026-12-08'), ('2026-12-25'), ('2027-01-01'), ('2027-01-06'), ('2027-05-02');

-- Timetables: each range's trains leave the start of their run from FIRST_MIN (minutes after
-- midnight) every HEADWAY minutes until 01:30, two minutes between stations. DIRECTION_UID is the
-- line's first or last station; a train runs only over its own stretch (all round on a circular
-- line). Bilbao has no times at all.
WITH RECURSIVE
  ranges(WEEK_DAY, FIRST_MIN, HEADWAY) AS (
    VALUES ('Lun-a-Vie', 360, 10), ('Sab-a-Sab', 360, 15), ('Dom-a-Dom', 420, 20)),
  departures(WEEK_DAY, MIN, N) AS (
    SELECT WEEK_DAY, FIRST_MIN, 0 FROM ranges
    UNION ALL
    SELECT d.WEEK_DAY, d.MIN + r.HEADWAY, d.N + 1 FROM departures d JOIN ranges r USING (WEEK_DAY)
    WHERE d.MIN + r.HEADWAY <= 25 * 60 + 30),
  stretches(LINE_UID, STRETCH, FIRST_ID, LAST_ID, CIRCULAR) AS (
    SELECT LINE_UID, STRETCH, MIN(s._id), MAX(s._id), l.CIRCULAR
    FROM STATIONS s JOIN LINES l ON l._id = s.LINE_UID GROUP BY LINE_UID, STRETCH),
  ends(LINE_UID, FIRST_ID, LAST_ID) AS (
    SELECT LINE_UID, MIN(_id), MAX(_id) FROM STATIONS GROUP BY LINE_UID),
  runs(STATION_UID, DIRECTION_UID, STOP) AS (
    SELECT s._id, e.LAST_ID, s._id - t.FIRST_ID FROM STATIONS s JOIN stretches t USING (LINE_UID, STRETCH)
    JOIN ends e USING (LINE_UID) WHERE t.CIRCULAR = 1 OR s._id < t.LAST_ID
    UNION ALL
    SELECT s._id, e.FIRST_ID, t.LAST_ID - s._id FROM STATIONS s JOIN stretches t USING (LINE_UID, STRETCH)
    JOIN ends e USING (LINE_UID) WHERE t.CIRCULAR = 1 OR s._id > t.FIRST_ID)
INSERT INTO TIMES (STATION_UID, DIRECTION_UID, TIME, WEEK_DAY, FIRST_TRAIN)
SELECT STATION_UID, DIRECTION_UID,
       printf('%02d:%02d', (MIN + 2 * STOP) / 60 % 24, (MIN + 2 * STOP) % 60),
       WEEK_DAY, CASE WHEN N = 0 THEN WEEK_DAY END
FROM runs, departures
WHERE STATION_UID NOT IN (SELECT _id FROM STATIONS WHERE NAME = 'Bilbao')
ORDER BY STATION_UID, DIRECTION_UID, WEEK_DAY, MIN;
