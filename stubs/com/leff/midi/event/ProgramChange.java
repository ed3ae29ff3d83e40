package com.leff.midi.event;

/**
 * Stand-in for the MIDI-file library's program change (see com.leff.midi.MidiFile), with the
 * General MIDI programs the app names.
 */
public class ProgramChange extends MidiEvent {

    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0xC0 | channel, program);
    }

    public enum MidiProgram {
        ACOUSTIC_GRAND_PIANO(0), BRIGHT_ACOUSTIC_PIANO(1), HARPSICHORD(6), MARIMBA(12), CHURCH_ORGAN(19),
        ACCORDION(21), ACOUSTIC_GUITAR_NYLON(24), ELECTRIC_GUITAR_CLEAN(27), ACOUSTIC_BASS(32), VIOLIN(40),
        VOICE_OOHS(53), TRUMPET(56), TROMBONE(57), MUTED_TRUMPET(59), ALTO_SAX(65), CLARINET(71), FLUTE(73),
        PAD_1_NEW_AGE(88), BANJO(105), STEEL_DRUMS(114);

        private final int number;

        MidiProgram(int number) {
            this.number = number;
        }

        public int programNumber() {
            return number;
        }
    }
}
