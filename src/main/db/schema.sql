-- Schema of the asset database (file name = R.string.DBNAME), as it stands after every upgrade step of
-- MusicDatabaseHelper: a fresh copy is recorded at the current versionCode and never upgraded.
-- android-res.sh builds src/main/assets/<DBNAME> from this file and data.sql with sqlite3.
-- Columns and tables marked [Vnn] are the ones upgrade step Vnn adds.

PRAGMA user_version = 1;

-- ---------------------------------------------------------------- vocabulary
CREATE TABLE Language (
    idLanguage   INTEGER PRIMARY KEY,          -- 1 = en (the id the upgrade steps insert English under)
    name         TEXT,                         -- read by getLanguageByAbbreviation (value ignored)
    abr          TEXT NOT NULL UNIQUE          -- matched against AppSettings.language ("en" default)
);

CREATE TABLE Translation (
    idLanguage   INTEGER NOT NULL,
    identifier   TEXT    NOT NULL,             -- instrument idname, classification, note name, scale idname, chord type idname
    traslation   TEXT,                         -- sic: the code spells the column "traslation"
    UNIQUE (idLanguage, identifier)            -- V104 uses "insert or ignore" on it
);

-- ---------------------------------------------------------------- instruments
CREATE TABLE Instrument (
    idInstrument INTEGER PRIMARY KEY AUTOINCREMENT,
    idname       TEXT NOT NULL UNIQUE,         -- key used everywhere (Instrument.datetime field)
    classification TEXT,                       -- 'string' | 'percussion' | 'wind' (must have a Translation)
    type         TEXT,                         -- 'melody' | 'rhythm'  (Instrument.getType: 'rhythm' -> 8 else 6)
    downloaded   INTEGER DEFAULT 0,
    isverspro    INTEGER DEFAULT 0,
    isnew        INTEGER DEFAULT 0,
    url          TEXT,
    urlsample    TEXT,
    urlimage     TEXT,                         -- absolute URL of the SVG icon (InstrumentDownloadTask)
    urlnotefiles TEXT,
    "order"      INTEGER DEFAULT 0,            -- written as `order` (ContentValues key "`order`")
    gain         REAL DEFAULT 1
);

-- melody-type instruments (lists of melody/chord instruments, random melody/chord instrument pick)
CREATE VIEW RealInstrumentView AS
    SELECT idInstrument, idname, type, classification, downloaded, isverspro, isnew, "order", gain,
           url, urlsample, urlimage, urlnotefiles
    FROM Instrument WHERE type = 'melody';

-- rhythm-type instruments (rhythm instrument library; the query adds "and type='rhythm'" itself)
CREATE VIEW RhythmInstrumentView AS
    SELECT idInstrument, idname, type, classification, downloaded, isverspro, isnew, "order", gain,
           url, urlsample, urlimage, urlnotefiles
    FROM Instrument WHERE type = 'rhythm';

-- one sample per rhythm instrument: audiofile = raw resource name (built-ins) or
-- <app_rhythms>/<audiofile>.wav (downloaded); RhythmDownloadTask inserts (id, lower(idname))
CREATE TABLE InstrumentAudioFile (
    idInstrumentAudioFile INTEGER PRIMARY KEY AUTOINCREMENT,
    idInstrument INTEGER NOT NULL,
    audiofile    TEXT NOT NULL
);
CREATE INDEX ix_iaf_instrument ON InstrumentAudioFile(idInstrument);

-- note -> sample file name; Pitch.getAudioSample always looks up idInstrument = 1
CREATE TABLE NoteFile (
    idNote       INTEGER NOT NULL,
    idInstrument INTEGER NOT NULL,
    audiofile    TEXT NOT NULL,                -- e.g. 'c4', 'cs4' (InstrumentCatalog.sampleFiles without .wav)
    PRIMARY KEY (idNote, idInstrument)
);

-- instrument <-> rhythm (idnameR = Rhythm.idname) usage table                          [V60]
CREATE TABLE InstrumentGenre (
    idnameI      TEXT,                         -- Instrument.idname
    idnameR      TEXT,                         -- Rhythm.idname
    usage        TEXT,                         -- 'melody' | 'chord' | 'both'
    required     INTEGER,
    PRIMARY KEY (idnameI, idnameR, usage)
);

-- ---------------------------------------------------------------- notes and scales
CREATE TABLE Note (
    idNote       INTEGER PRIMARY KEY,          -- n + 12*octave, n = 1 (C) .. 12 (B); pitch = idNote + 11 (MIDI)
    idnamea      TEXT,                         -- sharp name: 'C','C#',...,'B' (Translation identifier)
    idnameb      TEXT,                         -- flat name:  'C','Db',...,'B' (Translation identifier)
    pitch        INTEGER,
    octave       INTEGER                       -- = Pitch.octaveFromMidi(idNote): ids 1-12 -> 0, 13-24 -> 1 ...
);

CREATE TABLE Scale (
    idScale      INTEGER NOT NULL,             -- 1 major, 2 minor (ChordSequence.idScale), 3 = AppSettings default scaleId
    idname       TEXT NOT NULL,                -- 'major','minor','pentmajor','pentminor','chromatic' are named in code
    keyNoteId    INTEGER NOT NULL,             -- 1..12 (Note.wrapTo12 of the key)
    orderindex   INTEGER DEFAULT 0,
    PRIMARY KEY (idScale, keyNoteId)
);

-- relative scale notes: idNote in 1..23 (key + interval); rows must come back in ascending
-- idNote order, the first row is taken as the key note (Note.loadNotes / Scale.loadById)
CREATE TABLE ScaleNote (
    idScale      INTEGER NOT NULL,
    keyNoteId    INTEGER NOT NULL,             -- 1..12
    idNote       INTEGER NOT NULL,             -- updated in place by V60 (no PK on purpose)
    selectedName INTEGER DEFAULT 0             -- 0 = show idnamea (sharp), 1 = idnameb (flat)
);
CREATE INDEX ix_scalenote ON ScaleNote(idScale, keyNoteId, idNote);

CREATE VIEW ScaleNoteView AS
    SELECT sn.selectedName AS selectedName, sn.idNote AS idNote,
           n.idnamea AS idnamea, n.idnameb AS idnameb, n.pitch AS pitch, n.octave AS octave,
           t1.traslation AS namea, t2.traslation AS nameb,
           l.abr AS abr, sn.idScale AS idScale, sn.keyNoteId AS keyNoteId
    FROM ScaleNote sn
    JOIN Note n         ON n.idNote = sn.idNote
    JOIN Language l
    JOIN Translation t1 ON t1.identifier = n.idnamea AND t1.idLanguage = l.idLanguage
    JOIN Translation t2 ON t2.identifier = n.idnameb AND t2.idLanguage = l.idLanguage
    ORDER BY sn.idScale, sn.keyNoteId, sn.idNote;

-- ---------------------------------------------------------------- chords
CREATE TABLE ChordType (
    idChordType  INTEGER PRIMARY KEY,
    idname       TEXT,                         -- Translation identifier; 'abierto_1' named by code
    instrument   TEXT,                         -- 'any' | 'bass'
    "order"      INTEGER,
    favorite     INTEGER DEFAULT 0,
    size         INTEGER,                      -- pattern length in ticks (16 ticks = one 4/4 bar)
    beatn        INTEGER,
    beatd        INTEGER,
    changePosition TEXT,                       -- comma list of ints, e.g. '0' or '0,8'
    rhythm       TEXT,                         -- comma list of genre names (Rhythm.gender), exact match
    verspro      INTEGER DEFAULT 0             -- [V60]
);

CREATE TABLE ChordPattern (
    idChordPattern INTEGER PRIMARY KEY AUTOINCREMENT,
    idChordType  INTEGER NOT NULL,
    position     INTEGER,
    volume       REAL,
    chordnotes   TEXT,                         -- comma list of ints 0..11 (index into ChordMelody.noteRotationN)
    notessize    TEXT DEFAULT '1'              -- [V60] comma list of ints
);
CREATE INDEX ix_chordpattern ON ChordPattern(idChordType, position);

CREATE TABLE ChordSequence (
    idChordSequence INTEGER PRIMARY KEY,
    sequence     TEXT,                         -- 1-based degrees, e.g. '1,4,5,6'
    idScale      INTEGER,
    name         TEXT                          -- must end with '(q,q,q,q)', q = '+' or '-'
);

-- ---------------------------------------------------------------- rhythms
CREATE TABLE Rhythm (
    idRhythm     INTEGER PRIMARY KEY AUTOINCREMENT,
    idname       TEXT,                         -- key (server "id"); also InstrumentGenre.idnameR
    name         TEXT,
    datetime     TEXT,                         -- yyyyMMddHHmmss
    bpm          INTEGER,
    beatd        INTEGER,
    beatn        INTEGER,
    author       TEXT,
    downloaded   INTEGER DEFAULT 0,
    isverspro    INTEGER DEFAULT 0,
    isnew        INTEGER DEFAULT 0,
    isbuyed      TEXT,                         -- 'S' = bought
    favorite     TEXT,                         -- 'S'/'N'
    size         INTEGER,                      -- steps (16 = one 4/4 bar)
    origin       TEXT,                         -- 'own' | 'out'
    hidden       INTEGER DEFAULT 0,
    orderindex   INTEGER,                      -- also used as the thumbnail grid width (RowManager.buildGrid): set = size
    gender       TEXT,                         -- genre display name, e.g. 'Rock' (must not be NULL for visible rhythms)
    sampleurl    TEXT,
    instrumentlist TEXT                        -- 'K,S,H' (Instrument idnames)
);

CREATE TABLE RhythmInstrument (
    idRhythmInstrument INTEGER PRIMARY KEY AUTOINCREMENT,
    idRhythm     INTEGER NOT NULL,
    idInstrument INTEGER NOT NULL,
    position     INTEGER,
    volume       REAL
);
CREATE INDEX ix_rhythminstrument ON RhythmInstrument(idRhythm, position);

CREATE TABLE RhythmInstrumentChannel (                                                  -- [V60]
    idRhythmInstrumentChannel INTEGER PRIMARY KEY AUTOINCREMENT,
    idInstrument INTEGER,
    idRhythm     INTEGER,
    volume       REAL,
    mute         TEXT,                         -- read as text, "1" = true
    solo         TEXT
);

-- genre list of the instant-song screen (exact definition of upgradeToV117; V36 first created it)
CREATE VIEW MusicalGendersViewAll AS
    SELECT gender, isverspro, beatn, beatd FROM Rhythm WHERE hidden = 0
    GROUP BY gender, isverspro ORDER BY gender;

-- ---------------------------------------------------------------- melodies
CREATE TABLE Melody (
    idMelody     INTEGER PRIMARY KEY AUTOINCREMENT,
    idScale      INTEGER,
    keyNoteId    INTEGER,                      -- absolute key note id (e.g. 37), wrapped on load
    name         TEXT,
    datetime     TEXT,
    isbuyed      TEXT,                         -- 'S'/'N' (Melody.highlight; must not be NULL)
    idInstrument INTEGER,
    bpm          INTEGER,
    favorite     TEXT,
    size         INTEGER,
    origin       TEXT,
    author       TEXT,
    downloaded   INTEGER DEFAULT 0,
    verspro      INTEGER DEFAULT 0,
    new          INTEGER DEFAULT 0,
    hidden       INTEGER DEFAULT 0,
    isChord      INTEGER DEFAULT 0
);

CREATE TABLE MelodyNote (
    idMelodyNote INTEGER PRIMARY KEY AUTOINCREMENT,
    idReference  INTEGER NOT NULL,             -- Melody.idMelody
    position     INTEGER,
    idNote       INTEGER,                      -- absolute note id
    volume       REAL,
    size         INT DEFAULT 1                 -- [V60]
);
CREATE INDEX ix_melodynote ON MelodyNote(idReference, position);

-- melody library (filters on classification, origin, name, hidden, isChord; order by datetime)
CREATE VIEW MelodyInstrumentView AS
    SELECT m.idMelody, m.idScale, m.keyNoteId, m.name, m.datetime, m.isbuyed, m.idInstrument,
           m.bpm, m.favorite, m.size, m.origin, m.author, m.downloaded, m.verspro, m.new,
           m.hidden, m.isChord, i.classification AS classification
    FROM Melody m LEFT JOIN Instrument i ON i.idInstrument = m.idInstrument;

-- ---------------------------------------------------------------- compositions
CREATE TABLE Composition (
    idComposition INTEGER PRIMARY KEY AUTOINCREMENT,  -- ids 9 and 13 are skipped by getLastComposition (demo songs)
    name         TEXT,
    author       TEXT,
    bpm          INTEGER,
    beatn        INTEGER,
    beatd        INTEGER,
    mode         INTEGER,
    datetime     TEXT,
    idScale      INTEGER,
    keyNoteId    INTEGER,
    origin       TEXT,
    size         INTEGER,
    downloaded   INTEGER DEFAULT 0,
    verspro      INTEGER DEFAULT 0,
    new          INTEGER DEFAULT 0
);

CREATE TABLE Channel (
    idChannel    INTEGER PRIMARY KEY AUTOINCREMENT,
    idComposition INTEGER NOT NULL,
    channelorder INTEGER,
    channeltype  INTEGER,                      -- 2 melody, 3 rhythm, 4 chord, 5 voice recording
    name         TEXT,
    volume       REAL,
    mute         TEXT NOT NULL DEFAULT '0',    -- read with getString(..).equals("1"): must never be NULL
    solo         TEXT NOT NULL DEFAULT '0',
    idInstrument INTEGER DEFAULT 0             -- 0 = no instrument
);
CREATE INDEX ix_channel_comp ON Channel(idComposition);

CREATE TABLE ChannelItem (
    idChannelItem INTEGER PRIMARY KEY AUTOINCREMENT,
    idChannel    INTEGER NOT NULL,
    idItem       INTEGER NOT NULL,             -- idMelody / idRhythm / idVoiceRecording by channeltype
    position     INTEGER,
    size         INTEGER
);
CREATE INDEX ix_channelitem ON ChannelItem(idChannel);

CREATE TABLE VoiceRecording (
    idVoiceRecording INTEGER PRIMARY KEY AUTOINCREMENT,
    name         TEXT,
    datetime     TEXT,
    fileUrl      TEXT,                         -- absolute path of the recorded file
    settings     TEXT,                         -- file name
    bpm          INTEGER,
    size         INTEGER,
    origin       TEXT,
    author       TEXT
);

-- only touched by upgradeToV60 ("update CPChannel set chordType ...")
CREATE TABLE CPChannel (
    idCPChannel  INTEGER PRIMARY KEY AUTOINCREMENT,
    idCompositionPattern INTEGER,
    channelType  INTEGER,
    patternSizes TEXT,
    patternPositions TEXT,
    instrument   TEXT,
    chordType    TEXT
);
