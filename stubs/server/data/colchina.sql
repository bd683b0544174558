-- Species for extra/.colchina.db (queries in SpeciesDatabase): two kingdoms
PRAGMA user_version = 1;
CREATE TABLE colchina_families (record_id INTEGER PRIMARY KEY, family_c TEXT, kingdom_e TEXT, kingdom_c TEXT);
CREATE TABLE colchina_species (name_code TEXT, family_id INTEGER, genus_c TEXT, species_c TEXT, canonical_name TEXT);
INSERT INTO colchina_families VALUES (1,'鸭科','Animalia','动物界');
INSERT INTO colchina_families VALUES (2,'鸦科','Animalia','动物界');
INSERT INTO colchina_families VALUES (3,'松科','Plantae','植物界');
INSERT INTO colchina_families VALUES (4,'蔷薇科','Plantae','植物界');
INSERT INTO colchina_species VALUES ('N0001',1,'鸭属','绿头鸭','Anas platyrhynchos');
INSERT INTO colchina_species VALUES ('N0002',1,'鸭属','斑嘴鸭','Anas zonorhyncha');
INSERT INTO colchina_species VALUES ('N0003',2,'鹊属','喜鹊','Pica serica');
INSERT INTO colchina_species VALUES ('N0004',2,'鸦属','大嘴乌鸦','Corvus macrorhynchos');
INSERT INTO colchina_species VALUES ('N0005',3,'松属','油松','Pinus tabuliformis');
INSERT INTO colchina_species VALUES ('N0006',3,'松属','华山松','Pinus armandii');
INSERT INTO colchina_species VALUES ('N0007',4,'蔷薇属','月季花','Rosa chinensis');
INSERT INTO colchina_species VALUES ('N0008',4,'桃属','山桃','Prunus davidiana');
