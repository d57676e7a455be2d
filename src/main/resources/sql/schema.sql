-- Schema of the canteen database (MariaDB). Load it with:
--   mariadb -u icanteen -p icanteen < src/main/resources/sql/schema.sql
-- Each statement ends with ';' at the end of a line; the stored functions are one RETURN each.

-- Application settings read by GlobalSetting (name/value; a missing row reads as false or 0)
CREATE TABLE rtr_settings (
  name VARCHAR(64) NOT NULL PRIMARY KEY,
  value VARCHAR(255)
);

-- The canteen itself, for the report mail
CREATE TABLE tjidelna (
  Jidelna_Id INT NOT NULL PRIMARY KEY,
  JidelnaTxt VARCHAR(100) NOT NULL,
  Adresa VARCHAR(200),
  Telefon VARCHAR(50),
  JidelnaEmail VARCHAR(100)
);

-- Serving places (výdejny)
CREATE TABLE tvydejny (
  Vydejna_Id INT NOT NULL PRIMARY KEY,
  VydejnaTxt VARCHAR(100) NOT NULL,
  verejna TINYINT NOT NULL DEFAULT 1
);

-- Diner categories
CREATE TABLE tkategorie (
  Kategorie_Id INT NOT NULL PRIMARY KEY,
  KategorieTxt VARCHAR(100),
  velikostPorce INT,
  pocetdot INT NOT NULL DEFAULT 0
);

-- Ordering blocked for a výdejna and category
CREATE TABLE tblokace (
  Vydejna_Id INT NOT NULL,
  Kategorie_Id INT NOT NULL,
  PRIMARY KEY (Vydejna_Id, Kategorie_Id)
);

-- Chips
CREATE TABLE tcipy (
  Cip_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  CipKod VARCHAR(20) NOT NULL,
  CipStav INT NOT NULL DEFAULT 0
);

-- A diner's personal data, one row per diner
CREATE TABLE tstravnicistat (
  Stravnik_Id INT NOT NULL PRIMARY KEY,
  StravnikJmeno VARCHAR(50),
  StravnikPrijmeni VARCHAR(50),
  StravnikLoginName VARCHAR(50),
  StravnikPassword VARCHAR(100),
  defaultVydejna INT,
  saveVydejna TINYINT(1) NOT NULL DEFAULT 0,
  specialniPravidlo INT NOT NULL DEFAULT 0,
  inkMin DECIMAL(10,2),
  inkMax DECIMAL(10,2),
  locale VARCHAR(10) NOT NULL DEFAULT 'cs',
  homePage VARCHAR(100),
  kreditSend DECIMAL(10,2),
  lastKredit DATETIME,
  role VARCHAR(50) NOT NULL DEFAULT 'ROLE_USER',
  zmenenyUdaje TINYINT NOT NULL DEFAULT 0
);

-- A diner's validity periods, category and settings; a diner may have several
CREATE TABLE tstravnici (
  Stravnici_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Kategorie_Id INT NOT NULL,
  PlatnostOd DATE,
  PlatnostDo DATE,
  Cip_Id INT,
  EvCis VARCHAR(30),
  ZpusobPlatbyMenu_Id INT NOT NULL DEFAULT 0,
  hromadny TINYINT(1) NOT NULL DEFAULT 0,
  limitKr DECIMAL(10,2) NOT NULL DEFAULT 0,
  SimulaceKr TINYINT(1) NOT NULL DEFAULT 1,
  StravnikGSM VARCHAR(30),
  StravnikEmail VARCHAR(100),
  DefVlastChodu_Id INT NOT NULL DEFAULT 0,
  FixVyd TINYINT(1) NOT NULL DEFAULT 0,
  KEY (Stravnik_Id)
);

-- Výdejny a diner may not use
CREATE TABLE tzakvyd (
  Stravnik_Id INT NOT NULL,
  Vydejna_Id INT NOT NULL,
  PRIMARY KEY (Stravnik_Id, Vydejna_Id)
);

-- Meal types by symbol (O, S, V, DS, SV)
CREATE TABLE ttypchodu (
  TypChodu_Id INT NOT NULL PRIMARY KEY,
  Symbol VARCHAR(5) NOT NULL,
  TypChoduTxt VARCHAR(50) NOT NULL
);

-- Meals (courses)
CREATE TABLE tchody (
  Chod_Id INT NOT NULL PRIMARY KEY,
  ChodTxt VARCHAR(100) NOT NULL,
  TypChodu INT NOT NULL,
  PrioritaC12 INT NOT NULL DEFAULT 0,
  zobrazitchod TINYINT NOT NULL DEFAULT 1
);

-- Meals a diner is excluded from
CREATE TABLE tzasji (
  Stravnik_Id INT NOT NULL,
  Chod_Id INT NOT NULL,
  PRIMARY KEY (Stravnik_Id, Chod_Id)
);

-- Prices of a meal for a category; Cena1 subsidised, Cena2 full
CREATE TABLE tcenik (
  Cenik_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Chod_Id INT NOT NULL,
  Kategorie_Id INT NOT NULL,
  PlatnostCenyOd DATE NOT NULL,
  PlatnostCenyDo DATE,
  Cena1VcetneDPH DECIMAL(10,2) NOT NULL,
  Cena2VcetneDPH DECIMAL(10,2) NOT NULL,
  DotChod TINYINT(1) NOT NULL DEFAULT 0,
  PocetKusu INT NOT NULL DEFAULT 1,
  PocetKusuDo INT NOT NULL DEFAULT 0
);

-- The menu: a meal served on a day at a výdejna
CREATE TABLE jidlo (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  datum DATE NOT NULL,
  id_misto INT NOT NULL,
  nazev VARCHAR(200),
  schvaleno TINYINT NOT NULL DEFAULT 0,
  jidel_max INT NOT NULL DEFAULT 1000,
  KEY (datum, id_misto)
);

-- Order and cancel limits of a meal (variant) at a výdejna (id_misto)
CREATE TABLE rtr_sablony (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  variant INT NOT NULL,
  id_misto INT NOT NULL,
  id_kategorie INT,
  platiOd DATE NOT NULL,
  platiDo DATE NOT NULL,
  Priority INT NOT NULL DEFAULT 0,
  objednatdo TIME NOT NULL,
  zrusitdo TIME NOT NULL,
  daysObjednat INT NOT NULL DEFAULT 0,
  daysZrusit INT NOT NULL DEFAULT 0,
  absoluteLimitObjednat INT NOT NULL DEFAULT 0,
  absoluteLimitZrusit INT NOT NULL DEFAULT 0,
  objednatdodisplay TIME,
  zrusitdodisplay TIME,
  vydejoddisplay TIME,
  vydejdodisplay TIME,
  burzaod TIME,
  burzado TIME,
  vydejDo TIME
);

-- Orders
CREATE TABLE tobjednavky (
  Objednavka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Jidelna_Id INT NOT NULL DEFAULT 0,
  Vydejna_Id INT NOT NULL,
  Datum DATE NOT NULL,
  Chod_Id INT NOT NULL,
  Kusu INT NOT NULL DEFAULT 0,
  KusuC1 INT,
  KusuC2 INT,
  VydanoKusu INT NOT NULL DEFAULT 0,
  CasObj TIME,
  DatumObj DATE,
  ZdrojObj_Id INT NOT NULL DEFAULT 3,
  Platne INT NOT NULL DEFAULT 1,
  VlastChodu_Id INT,
  Burza TINYINT NOT NULL DEFAULT 0,
  BurzaDatumCas DATETIME,
  UNIQUE KEY (Stravnik_Id, Vydejna_Id, Datum, Chod_Id)
);

-- Kinds of payment; DruhPlatbyKonto > 0 counts towards the account
CREATE TABLE tdruhplatby (
  DruhPlatby_Id INT NOT NULL PRIMARY KEY,
  DruhPlatbyTxt VARCHAR(100) NOT NULL,
  DruhPlatbyKonto INT NOT NULL DEFAULT 1
);

-- Payments
CREATE TABLE tplatby (
  Platba_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  Castka DECIMAL(10,2) NOT NULL,
  DatumPlatby DATE NOT NULL,
  ZpusobPlatby_Id INT,
  DruhPlatby_Id INT NOT NULL,
  KEY (Stravnik_Id)
);

-- Account closings
CREATE TABLE tuzaverka (
  Uzaverka_Id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  Stravnik_Id INT NOT NULL,
  DatumUzaverky DATE NOT NULL,
  ZustatekKontaUz DECIMAL(10,2) NOT NULL
);

-- Closing balance of a diner (oscis) for a period "MMyy"
CREATE TABLE pavzust (
  oscis INT NOT NULL,
  obdobi CHAR(4) NOT NULL,
  zustatek DECIMAL(10,2) NOT NULL,
  PRIMARY KEY (oscis, obdobi)
);

-- Meal counts of a diner for a period "MMyy", and the last date of each meal type
CREATE TABLE pavpoctyobj (
  oscis INT NOT NULL,
  obdobi CHAR(4) NOT NULL,
  pocto INT NOT NULL DEFAULT 0,
  pocts INT NOT NULL DEFAULT 0,
  poctv INT NOT NULL DEFAULT 0,
  poctds INT NOT NULL DEFAULT 0,
  poctsv INT NOT NULL DEFAULT 0,
  dto DATE,
  dts DATE,
  dtv DATE,
  dtds DATE,
  dtsv DATE,
  PRIMARY KEY (oscis, obdobi)
);

-- Statistics and login rows (type 7 = web login, message = IP address)
CREATE TABLE rtr_statistics (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  stravnik_id INT NOT NULL,
  date DATETIME NOT NULL,
  type INT NOT NULL,
  message TEXT,
  count INT NOT NULL DEFAULT 1,
  UNIQUE KEY (stravnik_id, date, type)
);

CREATE TABLE ic_userpreferences (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  stravnik_id INT NOT NULL,
  settingKey VARCHAR(50) NOT NULL,
  settingValue VARCHAR(255),
  KEY (stravnik_id)
);

-- Messages for one diner, or for all when stravnik_id is NULL
CREATE TABLE ic_messages (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  stravnik_id INT,
  showFrom DATETIME NOT NULL,
  showTill DATETIME,
  zprava TEXT
);

-- Allergens; cislo (0-24) is the number the diner sees and indexes his allergen flags
CREATE TABLE alergeny (
  id INT NOT NULL PRIMARY KEY,
  cislo INT NOT NULL,
  nazev VARCHAR(100) NOT NULL,
  popis VARCHAR(255) NOT NULL DEFAULT ''
);

-- A diner's allergens
CREATE TABLE talergstr (
  stravnik_id INT NOT NULL,
  alergeny_id INT NOT NULL,
  PRIMARY KEY (stravnik_id, alergeny_id)
);

-- Charge for a diner's valid orders from datod to datdo: with dotace KusuC1 at Cena1 and KusuC2 at
-- Cena2, else Kusu at Cena1
CREATE FUNCTION GetPredpis(stravid INT, dotace TINYINT(1), datod DATE, datdo DATE) RETURNS DOUBLE
READS SQL DATA
RETURN (SELECT IFNULL(SUM(IF(dotace, IFNULL(o.KusuC1, 0) * c.Cena1VcetneDPH + IFNULL(o.KusuC2, 0) * c.Cena2VcetneDPH,
        IFNULL(o.Kusu, 0) * c.Cena1VcetneDPH)), 0)
  FROM tobjednavky o
  JOIN tstravnici s ON s.Stravnik_Id = o.Stravnik_Id AND o.Datum >= s.PlatnostOd
    AND (o.Datum <= s.PlatnostDo OR s.PlatnostDo IS NULL OR s.PlatnostDo = '0000-00-00')
  JOIN tcenik c ON c.Chod_Id = o.Chod_Id AND c.Kategorie_Id = s.Kategorie_Id AND c.PlatnostCenyOd <= o.Datum
    AND (c.PlatnostCenyDo >= o.Datum OR c.PlatnostCenyDo IS NULL)
  WHERE o.Stravnik_Id = stravid AND o.Platne >= 0 AND o.ZdrojObj_Id <> 8 AND o.Datum BETWEEN datod AND datdo);

-- A diner's balance: the last closing, plus the payments that count towards the account, less the
-- charge for all valid orders (rounded to one decimal with dotace)
CREATE FUNCTION GetKonto(stravid INT, dotace TINYINT(1)) RETURNS DECIMAL(12,2)
READS SQL DATA
RETURN (SELECT IF(dotace, ROUND(konto, 1), konto) FROM (SELECT
    IFNULL((SELECT u.ZustatekKontaUz FROM tuzaverka u WHERE u.Stravnik_Id = stravid AND u.DatumUzaverky <= CURDATE()
      ORDER BY u.DatumUzaverky DESC LIMIT 1), 0)
    + IFNULL((SELECT SUM(p.Castka) FROM tplatby p JOIN tdruhplatby d ON p.DruhPlatby_Id = d.DruhPlatby_Id
      WHERE p.Stravnik_Id = stravid AND d.DruhPlatbyKonto > 0), 0)
    - GetPredpis(stravid, dotace, '1000-01-01', '9999-12-31') AS konto) AS k);
