-- Rows of the asset database: the built-in instruments, notes, scales, the chord types, patterns and
-- sequences that song generation reads, and two genres of rhythms. English ('en') only.

INSERT INTO Language (idLanguage, name, abr) VALUES (1, 'English', 'en');

-- id 1 owns the NoteFile rows; id 8 is the metronome click; 6, 7, 5 are RowManager's default rows
INSERT INTO Instrument (idInstrument, idname, classification, type, downloaded, url, urlsample, urlimage, urlnotefiles, "order") VALUES
    (1, 'piano', 'string', 'melody', 1, 'local', 'local', 'local', 'local', 100),
    (2, 'AH', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 1710),
    (3, 'AS', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 260),
    (4, 'AK', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 820),
    (5, 'H', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 1700),
    (6, 'K', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 210),
    (7, 'S', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 800),
    (8, 'PC', 'percussion', 'rhythm', 1, 'local', 'local', 'local', 'local', 900),
    (9, 'bass', 'string', 'melody', 1, 'local', 'local', 'local', 'local', 900),
    (10, 'pad', 'wind', 'melody', 1, 'local', 'local', 'local', 'local', 1600);

-- drum samples: raw resource names
INSERT INTO InstrumentAudioFile (idInstrument, audiofile) VALUES
    (2, 'ah'), (3, 'as'), (4, 'ak'), (5, 'h'), (6, 'k'), (7, 's'), (8, 'pc');

-- Note ids 1..108: n + 12 * octave (n = 1 for C .. 12 for B), pitch = id + 11
CREATE TEMP TABLE NoteName (n INTEGER PRIMARY KEY, sharp TEXT, flat TEXT, sample TEXT);
INSERT INTO NoteName VALUES (1, 'C', 'C', 'c'), (2, 'C#', 'Db', 'cs'), (3, 'D', 'D', 'd'), (4, 'D#', 'Eb', 'ds'),
    (5, 'E', 'E', 'e'), (6, 'F', 'F', 'f'), (7, 'F#', 'Gb', 'fs'), (8, 'G', 'G', 'g'), (9, 'G#', 'Ab', 'gs'),
    (10, 'A', 'A', 'a'), (11, 'A#', 'Bb', 'as'), (12, 'B', 'B', 'b');
WITH RECURSIVE id(v) AS (SELECT 1 UNION ALL SELECT v + 1 FROM id WHERE v < 108)
INSERT INTO Note (idNote, idnamea, idnameb, pitch, octave)
    SELECT v, sharp, flat, v + 11, (v - 1) / 12 FROM id JOIN NoteName ON n = (v - 1) % 12 + 1;

-- samples of notes 25..72 (octaves 2..5), e.g. 'c2', 'cs2'
INSERT INTO NoteFile (idNote, idInstrument, audiofile)
    SELECT idNote, 1, sample || octave FROM Note JOIN NoteName ON sharp = idnamea WHERE idNote BETWEEN 25 AND 72;

-- every scale in the 12 keys; ScaleNote.idNote = key + interval
CREATE TEMP TABLE ScaleInterval (idScale INTEGER, idname TEXT, intervals TEXT);
INSERT INTO ScaleInterval VALUES (1, 'major', '0,2,4,5,7,9,11'), (2, 'minor', '0,2,3,5,7,8,10'),
    (3, 'chromatic', '0,1,2,3,4,5,6,7,8,9,10,11'), (4, 'pentmajor', '0,2,4,7,9'), (5, 'pentminor', '0,3,5,7,10');
INSERT INTO Scale (idScale, idname, keyNoteId, orderindex)
    SELECT idScale, idname, n, idScale FROM ScaleInterval, NoteName;
WITH RECURSIVE split(idScale, interval, rest) AS (
    SELECT idScale, NULL, intervals || ',' FROM ScaleInterval
    UNION ALL SELECT idScale, CAST(substr(rest, 1, instr(rest, ',') - 1) AS INTEGER), substr(rest, instr(rest, ',') + 1)
    FROM split WHERE rest <> '')
INSERT INTO ScaleNote (idScale, keyNoteId, idNote)
    SELECT idScale, n, n + interval FROM split, NoteName WHERE interval IS NOT NULL;

-- chord types song generation reads: 'abierto_1' for the pad channel, a bass type for the bass channel
INSERT INTO ChordType (idChordType, idname, instrument, "order", size, beatn, beatd, changePosition, rhythm, verspro) VALUES
    (1, 'abierto_1', 'any', 100, 16, 4, 4, '0', 'Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Twist,Rock,Hip Hop,Ragga,Trap,Songo', 0),
    (4, 'bajo_1', 'bass', 110, 8, 4, 4, '0', 'Bolero,Chachacha,Champeta,Dance Hall,Forro,Funk Carioca,Pagode,Reggaeton,Sertanejo,Rock,Hip Hop,Ragga', 0);
INSERT INTO ChordPattern (idChordType, position, volume, chordnotes, notessize) VALUES
    (1, 0, 1, '0,1,2,3', '8,8,8,8'), (1, 8, 1, '0,1,2,3', '8,8,8,8'),
    (4, 0, 1, '0', '3'), (4, 4, 1, '0', '3');
INSERT INTO ChordSequence (idChordSequence, sequence, idScale, name) VALUES
    (22, '1,6,5,4', 1, '1,6,5,4 (+,-,+,+)'), (23, '1,4,5,6', 1, '1,4,5,6 (+,+,+,-)'),
    (27, '1,3,7,6', 2, '1,3,7,6 (-,+,+,+)'), (28, '1,3,6,7', 2, '1,3,6,7 (-,+,+,+)');

-- two genres of 4/4 rhythms on the built-in drums
INSERT INTO Rhythm (idRhythm, idname, name, datetime, bpm, beatd, beatn, author, downloaded, isbuyed, favorite, size, origin, orderindex, gender, sampleurl, instrumentlist) VALUES
    (1, 'rock_1', 'Rock 1', '20240101000000', 110, 4, 4, '', 1, 'N', 'N', 16, 'out', 16, 'Rock', '', 'K,S,H'),
    (2, 'reggaeton_1', 'Reggaeton 1', '20240101000000', 95, 4, 4, '', 1, 'N', 'N', 16, 'out', 16, 'Reggaeton', '', 'K,S,H');
INSERT INTO RhythmInstrument (idRhythm, idInstrument, position, volume) VALUES
    (1, 6, 0, 1), (1, 6, 8, 1), (1, 7, 4, 1), (1, 7, 12, 1),
    (1, 5, 0, 0.8), (1, 5, 4, 0.8), (1, 5, 8, 0.8), (1, 5, 12, 0.8),
    (2, 6, 0, 1), (2, 6, 4, 1), (2, 6, 8, 1), (2, 6, 12, 1), (2, 7, 3, 1), (2, 7, 6, 1), (2, 7, 11, 1), (2, 7, 14, 1),
    (2, 5, 2, 0.7), (2, 5, 6, 0.7), (2, 5, 10, 0.7), (2, 5, 14, 0.7);
INSERT INTO RhythmInstrumentChannel (idInstrument, idRhythm, volume, mute, solo)
    SELECT DISTINCT idInstrument, idRhythm, 1, '0', '0' FROM RhythmInstrument;
INSERT INTO InstrumentGenre (idnameI, idnameR, usage, required) VALUES
    ('piano', 'rock_1', 'both', 1), ('bass', 'rock_1', 'chord', 1), ('pad', 'rock_1', 'chord', 0),
    ('piano', 'reggaeton_1', 'both', 1), ('bass', 'reggaeton_1', 'chord', 1), ('pad', 'reggaeton_1', 'chord', 0);

-- English names of instruments, classifications, notes, scales and chord types
INSERT INTO Translation (idLanguage, identifier, traslation) VALUES
    (1, 'piano', 'Piano'), (1, 'bass', 'Bass'), (1, 'pad', 'Pad'),
    (1, 'K', 'Kick'), (1, 'S', 'Snare'), (1, 'PC', 'Clave'), (1, 'H', 'Hi-hat'),
    (1, 'AK', 'Acoustic kick'), (1, 'AS', 'Acoustic snare'), (1, 'AH', 'Acoustic hi-hat'),
    (1, 'string', 'String'), (1, 'percussion', 'Percussion'), (1, 'wind', 'Wind'),
    (1, 'major', 'Major'), (1, 'minor', 'Minor'), (1, 'chromatic', 'Chromatic'),
    (1, 'pentmajor', 'Pentatonic major'), (1, 'pentminor', 'Pentatonic minor'),
    (1, 'abierto_1', 'Open 1'), (1, 'bajo_1', 'Bass 1');
INSERT OR IGNORE INTO Translation (idLanguage, identifier, traslation)
    SELECT 1, sharp, sharp FROM NoteName UNION SELECT 1, flat, flat FROM NoteName;
