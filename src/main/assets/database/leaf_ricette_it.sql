-- Source of leaf_ricette_it.mp3, the recipe database that DbHelper copies from the assets:
--   sqlite3 leaf_ricette_it.mp3 < leaf_ricette_it.sql
-- recipes keeps its columns in this order: GenericDAO reads r.* by position.
PRAGMA user_version = 23;

CREATE TABLE recipes (_id TEXT PRIMARY KEY, title TEXT, directions TEXT, engagement INTEGER, cooktime INTEGER,
  preptime INTEGER, video TEXT, backgroundImage TEXT, author TEXT, tileImage TEXT, featured_guid_ID INTEGER,
  yield INTEGER, abstract TEXT, suggestions TEXT, curiosities TEXT, related TEXT, votes_count INTEGER,
  votes_average REAL, url TEXT, publish_date TEXT, group_id TEXT);
CREATE TABLE groups (_id TEXT PRIMARY KEY, title TEXT, shortTitle TEXT, description TEXT, priority INTEGER,
  backgroundImage TEXT, groupImage TEXT, id_recipes TEXT, speciale INTEGER DEFAULT 0);
CREATE TABLE ingredients (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, recipe_id TEXT, quantity TEXT,
  uom TEXT, tail TEXT, image TEXT, ingredient TEXT, free_text TEXT);
CREATE TABLE gallery (_id TEXT PRIMARY KEY, guid TEXT, post_content TEXT, guid_thumbnail TEXT, guid_medium TEXT,
  guid_large TEXT, recipe_id TEXT);
CREATE TABLE favorites (_id TEXT PRIMARY KEY);
CREATE TABLE history (_id TEXT PRIMARY KEY, last_visit INTEGER);
CREATE TABLE followed (_id TEXT PRIMARY KEY, value INTEGER DEFAULT 1);
CREATE TABLE day_recipes (day TEXT PRIMARY KEY, id_recipe TEXT);
CREATE TABLE meta_ricetta (id_ricetta TEXT, meta_value TEXT);

INSERT INTO groups VALUES ('10', 'Pasta fresca fatta in casa', 'Pasta fresca', 'Le ricette della tradizione', -2, 'http://api.cookbook.example/images/gruppo-pasta-fresca.png', 'http://api.cookbook.example/images/gruppo-pasta-fresca.png', NULL, 0);
INSERT INTO groups VALUES ('11', 'Menu dell''estate', 'Estate', 'Piatti freschi per le sere d''estate', -1, 'http://api.cookbook.example/images/gruppo-estate.png', 'http://api.cookbook.example/images/gruppo-estate.png', '103,105', 0);
INSERT INTO groups VALUES ('1', 'Antipasti', 'Antipasti', 'Per cominciare', 1, 'http://api.cookbook.example/images/gruppo-antipasti.png', 'http://api.cookbook.example/images/gruppo-antipasti.png', NULL, 0);
INSERT INTO groups VALUES ('2', 'Primi piatti', 'Primi', 'Pasta, riso e minestre', 2, 'http://api.cookbook.example/images/gruppo-primi.png', 'http://api.cookbook.example/images/gruppo-primi.png', NULL, 0);
INSERT INTO groups VALUES ('3', 'Secondi piatti', 'Secondi', 'Carne e pesce', 3, 'http://api.cookbook.example/images/gruppo-secondi.png', 'http://api.cookbook.example/images/gruppo-secondi.png', NULL, 0);
INSERT INTO groups VALUES ('4', 'Dolci', 'Dolci', 'Torte e biscotti', 4, 'http://api.cookbook.example/images/gruppo-dolci.png', 'http://api.cookbook.example/images/gruppo-dolci.png', NULL, 0);
INSERT INTO groups VALUES ('20', 'Speciale Natale', 'Natale', 'Il menu delle feste', 6, 'http://api.cookbook.example/images/speciale-natale.png', 'http://api.cookbook.example/images/speciale-natale.png', '104,108', 1);

INSERT INTO recipes VALUES ('101', 'Bruschetta al pomodoro', 'Tostate il pane. Strofinate l''aglio sul pane caldo. Condite con i pomodori tagliati a cubetti, il basilico, il sale e l''olio.', 1, 5, 10, '0', 'http://api.cookbook.example/images/bruschetta.png', 'Anna Verdi', 'http://api.cookbook.example/images/bruschetta.png', 0, 4, 'L''antipasto più semplice dell''estate.', 'Usate pane raffermo di un giorno.', 'In Toscana si chiama fettunta.', '102,106', 12, 4.5, 'http://www.cookbook.example/ricette/bruschetta', '2017-05-02 10:00', '1');
INSERT INTO recipes VALUES ('102', 'Tagliatelle al ragù', 'Preparate il ragù e fatelo cuocere piano per due ore. Cuocete le tagliatelle in acqua salata e conditele con il ragù.', 3, 120, 30, 'dQw4w9WgXcQ', 'http://api.cookbook.example/images/tagliatelle.png', 'Marco Neri', 'http://api.cookbook.example/images/tagliatelle.png', 0, 4, 'Il primo della domenica.', 'Il ragù è più buono il giorno dopo.', 'A Bologna la ricetta è depositata in Camera di Commercio.', '103,105', 30, 4.8, 'http://www.cookbook.example/ricette/tagliatelle-al-ragu', '2017-06-10 09:00', '10');
INSERT INTO recipes VALUES ('103', 'Spaghetti alle vongole', 'Fate aprire le vongole in padella con aglio e olio. Cuocete gli spaghetti al dente e saltateli con le vongole e il prezzemolo.', 2, 15, 20, '0', 'http://api.cookbook.example/images/spaghetti-vongole.png', 'Anna Verdi', 'http://api.cookbook.example/images/spaghetti-vongole.png', 0, 4, 'Un classico del mare.', 'Spurgate le vongole in acqua salata.', 'A Napoli si mangiano la vigilia di Natale.', '102', 20, 4.6, 'http://www.cookbook.example/ricette/spaghetti-alle-vongole', '2017-06-20 12:00', '2');
INSERT INTO recipes VALUES ('104', 'Risotto allo zafferano', 'Tostate il riso nel burro con la cipolla. Aggiungete il brodo poco alla volta e alla fine lo zafferano e il parmigiano.', 3, 20, 10, '0', 'http://api.cookbook.example/images/risotto.png', 'Luca Bianchi', 'http://api.cookbook.example/images/risotto.png', 0, 4, 'Il risotto alla milanese.', 'Mantecate fuori dal fuoco.', 'Lo zafferano viene da un fiore.', '102,103', 15, 4.2, 'http://www.cookbook.example/ricette/risotto-allo-zafferano', '2017-07-01 08:00', '2');
INSERT INTO recipes VALUES ('105', 'Pollo alla cacciatora', 'Rosolate il pollo a pezzi. Aggiungete cipolla, pomodori e rosmarino e cuocete coperto per quaranta minuti.', 2, 45, 15, '0', 'http://api.cookbook.example/images/pollo.png', 'Marco Neri', 'http://api.cookbook.example/images/pollo.png', 0, 4, 'Il secondo della tradizione contadina.', 'Usate un pollo ruspante.', 'Si chiamava così perché lo cucinavano i cacciatori.', '101', 8, 4.0, 'http://www.cookbook.example/ricette/pollo-alla-cacciatora', '2017-04-15 18:00', '3');
INSERT INTO recipes VALUES ('106', 'Tiramisù', 'Montate i tuorli con lo zucchero e unite il mascarpone. Alternate strati di savoiardi bagnati nel caffè e crema. Spolverate di cacao.', 2, 0, 30, 'aBcDeFgHiJk', 'http://api.cookbook.example/images/tiramisu.png', 'Luca Bianchi', 'http://api.cookbook.example/images/tiramisu.png', 0, 6, 'Il dolce italiano più famoso.', 'Riposo in frigo di almeno quattro ore.', 'Nato in Veneto negli anni Sessanta.', '107', 40, 4.9, 'http://www.cookbook.example/ricette/tiramisu', '2017-03-03 16:00', '4');
INSERT INTO recipes VALUES ('107', 'Crostata di marmellata', 'Preparate la frolla e stendetela nella tortiera. Copritela di marmellata, fate le strisce e cuocete a 180 gradi.', 2, 35, 25, '0', 'http://api.cookbook.example/images/crostata.png', 'Anna Verdi', 'http://api.cookbook.example/images/crostata.png', 0, 8, 'La merenda della nonna.', 'La frolla deve riposare in frigo.', 'Le strisce si chiamano grata.', '106', 10, 3.9, 'http://www.cookbook.example/ricette/crostata', '2017-02-14 15:00', '4');
INSERT INTO recipes VALUES ('108', 'Tortellini in brodo', 'Preparate il ripieno e la sfoglia. Chiudete i tortellini e cuoceteli nel brodo di cappone.', 5, 10, 90, '0', 'http://api.cookbook.example/images/tortellini.png', 'Marco Neri', 'http://api.cookbook.example/images/tortellini.png', 0, 6, 'Il piatto di Natale.', 'Il brodo va sgrassato.', 'La forma ricorda l''ombelico di Venere.', '102', 25, 4.7, 'http://www.cookbook.example/ricette/tortellini-in-brodo', '2017-01-20 11:00', '10');

INSERT INTO ingredients (description, recipe_id, quantity, uom, tail, image, ingredient, free_text) VALUES
 ('4 fette di pane casereccio', '101', '4', 'fette', NULL, 'http://api.cookbook.example/images/ing-pane.png', 'pane casereccio', NULL),
 ('300 g di pomodori', '101', '300', 'g', NULL, 'http://api.cookbook.example/images/ing-pomodori.png', 'pomodori', NULL),
 ('1 spicchio di aglio', '101', '1', 'spicchio', NULL, 'http://api.cookbook.example/images/ing-aglio.png', 'aglio', NULL),
 ('basilico', '101', NULL, NULL, NULL, 'http://api.cookbook.example/images/ing-basilico.png', 'basilico', 'q.b.'),
 ('400 g di tagliatelle', '102', '400', 'g', NULL, 'http://api.cookbook.example/images/ing-tagliatelle.png', 'tagliatelle', NULL),
 ('300 g di carne macinata', '102', '300', 'g', NULL, 'http://api.cookbook.example/images/ing-carne.png', 'carne macinata', NULL),
 ('400 g di pomodori', '102', '400', 'g', 'pelati', 'http://api.cookbook.example/images/ing-pomodori.png', 'pomodori', NULL),
 ('1 cipolla', '102', '1', '', NULL, 'http://api.cookbook.example/images/ing-cipolla.png', 'cipolla', NULL),
 ('1 carota', '102', '1', '', NULL, 'http://api.cookbook.example/images/ing-carota.png', 'carota', NULL),
 ('320 g di spaghetti', '103', '320', 'g', NULL, 'http://api.cookbook.example/images/ing-spaghetti.png', 'spaghetti', NULL),
 ('1 kg di vongole', '103', '1', 'kg', NULL, 'http://api.cookbook.example/images/ing-vongole.png', 'vongole', NULL),
 ('2 spicchi di aglio', '103', '2', 'spicchi', NULL, 'http://api.cookbook.example/images/ing-aglio.png', 'aglio', NULL),
 ('320 g di riso', '104', '320', 'g', 'carnaroli', 'http://api.cookbook.example/images/ing-riso.png', 'riso', NULL),
 ('1 bustina di zafferano', '104', '1', 'bustina', NULL, 'http://api.cookbook.example/images/ing-zafferano.png', 'zafferano', NULL),
 ('1 cipolla', '104', '1', '', NULL, 'http://api.cookbook.example/images/ing-cipolla.png', 'cipolla', NULL),
 ('1 pollo', '105', '1', '', 'a pezzi', 'http://api.cookbook.example/images/ing-pollo.png', 'pollo', NULL),
 ('400 g di pomodori', '105', '400', 'g', NULL, 'http://api.cookbook.example/images/ing-pomodori.png', 'pomodori', NULL),
 ('1 cipolla', '105', '1', '', NULL, 'http://api.cookbook.example/images/ing-cipolla.png', 'cipolla', NULL),
 ('250 g di mascarpone', '106', '250', 'g', NULL, 'http://api.cookbook.example/images/ing-mascarpone.png', 'mascarpone', NULL),
 ('200 g di savoiardi', '106', '200', 'g', NULL, 'http://api.cookbook.example/images/ing-savoiardi.png', 'savoiardi', NULL),
 ('3 uova', '106', '3', '', NULL, 'http://api.cookbook.example/images/ing-uova.png', 'uova', NULL),
 ('300 g di farina', '107', '300', 'g', NULL, 'http://api.cookbook.example/images/ing-farina.png', 'farina', NULL),
 ('2 uova', '107', '2', '', NULL, 'http://api.cookbook.example/images/ing-uova.png', 'uova', NULL),
 ('300 g di marmellata', '107', '300', 'g', NULL, 'http://api.cookbook.example/images/ing-marmellata.png', 'marmellata', NULL),
 ('300 g di farina', '108', '300', 'g', NULL, 'http://api.cookbook.example/images/ing-farina.png', 'farina', NULL),
 ('3 uova', '108', '3', '', NULL, 'http://api.cookbook.example/images/ing-uova.png', 'uova', NULL),
 ('150 g di carne macinata', '108', '150', 'g', 'di maiale', 'http://api.cookbook.example/images/ing-carne.png', 'carne macinata', NULL);

INSERT INTO gallery VALUES ('g1021', 'http://api.cookbook.example/images/tagliatelle-1.png', 'Il ragù a metà cottura', 'http://api.cookbook.example/images/tagliatelle-1.png', 'http://api.cookbook.example/images/tagliatelle-1.png', 'http://api.cookbook.example/images/tagliatelle-1.png', '102');
INSERT INTO gallery VALUES ('g1022', 'http://api.cookbook.example/images/tagliatelle-2.png', 'Le tagliatelle tirate a mano', 'http://api.cookbook.example/images/tagliatelle-2.png', 'http://api.cookbook.example/images/tagliatelle-2.png', 'http://api.cookbook.example/images/tagliatelle-2.png', '102');
INSERT INTO gallery VALUES ('g1061', 'http://api.cookbook.example/images/tiramisu-1.png', 'La crema di mascarpone', 'http://api.cookbook.example/images/tiramisu-1.png', 'http://api.cookbook.example/images/tiramisu-1.png', 'http://api.cookbook.example/images/tiramisu-1.png', '106');
INSERT INTO gallery VALUES ('g1062', 'http://api.cookbook.example/images/tiramisu-2.png', 'Gli strati di savoiardi', 'http://api.cookbook.example/images/tiramisu-2.png', 'http://api.cookbook.example/images/tiramisu-2.png', 'http://api.cookbook.example/images/tiramisu-2.png', '106');
INSERT INTO gallery VALUES ('g1063', 'http://api.cookbook.example/images/tiramisu-3.png', 'Il tiramisù servito', 'http://api.cookbook.example/images/tiramisu-3.png', 'http://api.cookbook.example/images/tiramisu-3.png', 'http://api.cookbook.example/images/tiramisu-3.png', '106');

INSERT INTO meta_ricetta VALUES ('102', 'PASTA'), ('103', 'PASTA'), ('108', 'PASTA'), ('103', 'PESCE'), ('106', 'DOLCE'), ('107', 'DOLCE'), ('101', 'VEGETARIANO');
