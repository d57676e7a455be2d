-- Test data: settings, one canteen with two výdejny, three meals on the day seven days ahead, and
-- three diners (1 Novák, 2 Svobodová with a locked chip, 3 Dvořák whose validity has ended).
-- Each password is SHA-256 of "heslo".
INSERT INTO rtr_settings (name, value) VALUES ('weekends', '1'), ('showWeekends', '1'), ('spotrebaAvailable', '1'),
  ('useDonation', '0'), ('usePlatne', '0'), ('flipCode', '0'), ('showLastOrderOnline', '1'), ('initialDateIncrement', '1');
INSERT INTO tjidelna VALUES (1, 'Závodní jídelna', 'Hlavní 1, Praha', '+420 111 222 333', 'jidelna@example.com');
INSERT INTO tvydejny VALUES (1, 'Hlavní výdejna', 1), (2, 'Pobočka', 1), (3, 'Neveřejná', 0);
INSERT INTO tkategorie VALUES (1, 'Zaměstnanci', 0, 1);
INSERT INTO tdruhplatby VALUES (1, 'Vklad na účet', 1), (2, 'Hotovost', 0);
INSERT INTO ttypchodu VALUES (1, 'O', 'Oběd'), (2, 'S', 'Snídaně'), (3, 'V', 'Večeře'), (4, 'DS', 'Dopolední svačina'),
  (5, 'SV', 'Odpolední svačina');
INSERT INTO tchody VALUES (1, 'Oběd 1', 1, 1, 1), (2, 'Oběd 2', 1, 2, 1), (3, 'Snídaně', 2, 3, 1);
INSERT INTO tcenik (Chod_Id, Kategorie_Id, PlatnostCenyOd, Cena1VcetneDPH, Cena2VcetneDPH, DotChod, PocetKusu, PocetKusuDo)
  VALUES (1, 1, '2000-01-01', 30, 60, 1, 1, 1), (2, 1, '2000-01-01', 30, 60, 1, 1, 1), (3, 1, '2000-01-01', 20, 20, 0, 1, 0);
INSERT INTO jidlo (cid, datum, id_misto, nazev, schvaleno)
  SELECT c.Chod_Id, CURDATE() + INTERVAL 7 DAY, v.Vydejna_Id, CONCAT('Jídlo ', c.Chod_Id), 1 FROM tchody c JOIN tvydejny v;
INSERT INTO rtr_sablony (variant, id_misto, id_kategorie, platiOd, platiDo, objednatdo, zrusitdo, daysObjednat, daysZrusit,
    objednatdodisplay, zrusitdodisplay)
  SELECT c.Chod_Id, v.Vydejna_Id, 0, '2000-01-01', '2099-12-31', '14:00', '14:00', 1, 1, '14:00', '14:00'
  FROM tchody c JOIN tvydejny v;
INSERT INTO tcipy VALUES (1, '12345678', 0), (2, 'AABBCCDD', 1);
INSERT INTO tstravnicistat (Stravnik_Id, StravnikJmeno, StravnikPrijmeni, StravnikLoginName, StravnikPassword, defaultVydejna, kreditSend)
  VALUES (1, 'Jan', 'Novák', 'novak', '56b1db8133d9eb398aabd376f07bf8ab5fc584ea0b8bd6a1770200cb613ca005', 1, 100),
         (2, 'Petra', 'Svobodová', 'svobodova', '56b1db8133d9eb398aabd376f07bf8ab5fc584ea0b8bd6a1770200cb613ca005', 1, 100),
         (3, 'Karel', 'Dvořák', 'dvorak', '56b1db8133d9eb398aabd376f07bf8ab5fc584ea0b8bd6a1770200cb613ca005', 1, 100);
INSERT INTO tstravnici (Stravnik_Id, Kategorie_Id, PlatnostOd, PlatnostDo, Cip_Id, EvCis, StravnikGSM, StravnikEmail)
  VALUES (1, 1, '2000-01-01', NULL, 1, 'E100', '+420 600 000 001', 'novak@example.com'),
         (2, 1, '2000-01-01', NULL, 2, 'E200', NULL, 'svobodova@example.com'),
         (3, 1, '2000-01-01', CURDATE() - INTERVAL 1 DAY, NULL, 'E300', NULL, 'dvorak@example.com');
INSERT INTO tplatby (Stravnik_Id, Castka, DatumPlatby, ZpusobPlatby_Id, DruhPlatby_Id)
  VALUES (1, 1000, CURDATE() - INTERVAL 30 DAY, 1, 1), (2, 500, CURDATE() - INTERVAL 30 DAY, 1, 1);
INSERT INTO alergeny VALUES (101, 1, 'Lepek', 'Obiloviny obsahující lepek'), (103, 3, 'Vejce', 'Vejce a výrobky z nich'),
  (107, 7, 'Mléko', 'Mléko a výrobky z něj');
