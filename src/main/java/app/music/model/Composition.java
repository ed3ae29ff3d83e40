/*
 * Generates, assembles, stores and serializes a song made of channels, each holding playable items
 * placed at tick positions. generate draws a random composition pattern, scale and instruments,
 * builds and saves melodies and chord melodies for the pattern's type 2 and type 4 channels, and
 * hands them with the rhythm to assemble. assemble lays copies of each item along its channel and
 * rounds the total length up to a whole measure. A composition is loaded from a database cursor or
 * from JSON, and saved in transactions that write the composition row first and then each channel
 * carrying the composition id. The channel list and the scale are the state most methods share,
 * and readFromCursor overwrites the header fields of whatever object it fills.
 */
package app.music.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Log;

import app.MusicUtils;
import app.database.DatabaseManager;

import com.bridelin.musiccreator.R;
import com.bridelin.musiccreator.uinterface.composition.CompositionTask;
import com.bridelin.musiccreator.uinterface.musiccreator.MusicalSquareView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A composition is itself a PlayableItem, but it has no instrument of its own, draws nothing and
 * cannot be split; all of its content lives in its channels.
 */
public class Composition extends PlayableItem {
	
	public final static String TAG = "f";
	
	/**
	 * Channels in play order; assemble gives them order values 0, 1, 2 and so on in sorted pattern
	 * order, and addChannel skips a channel already in the list.
	 */
	private ArrayList<Channel> channels;
	/**
	 * Song-wide scale; readFromCursor sets only its id and key note, so loadById must run
	 * afterwards to fill in the rest.
	 */
	private Scale scale;
	
	/**
	 * Both collections start non-null, so readFromCursor and addChannel can write into them at
	 * once.
	 */
	public Composition() {
		super();
		initFields();
	}

	/**
	 * Genera una cancion, devuelve null si la tarea se cancela
	 */
	public static Composition generate(
			CompositionTask cancion,
			String screenScale,
			Rhythm ritmo, 
			int startProgress, int endProgress,
			CompositionListener cancionListener, 
			Context context) throws Exception {

		// The progress range is split into four equal steps by integer division: for start 0 and
		// end 100 the status moves through 0, 25, 50, 75 and 100, while for 10 and 20 the step is
		// 2 and the last update reports 18.
		int progressStep = (endProgress - startProgress) / 4;
		Random random = new Random();
		
		// A single rhythm is passed in, but assemble takes one list entry per rhythm channel and
		// reads entry 0 for the tempo, so the rhythm goes into a list.
		List<Melody> melodias = new ArrayList<Melody>();
		List<Rhythm> ritmos = new ArrayList<Rhythm>();
		List armonias = new ArrayList();
		ritmos.add(ritmo);

		// Cancellation is polled between steps and returns null; items already inserted by earlier
		// steps stay in the database.
		if (cancion.getCancelled())
			return null;
		cancion.updateStatus(" ", startProgress, true);
		
		/**
		 * Se obtiene un patron de cancion al azar
		 */
		
		CompositionPattern patronCancion = CompositionPattern.generate();
		if (patronCancion == null)
			throw new Exception("No se pudo consultar un patron de composicion aleatorio");
		
		if (cancion.getCancelled())
			return null;
		
		/**
		 * Se obtiene el tono de menor o mayor segun escala escogida
		 */
		
		String tono = "";
		String tonoPentatonico = "";
		// Only the entry at index 1 of the tone array selects minor; any other screen text selects
		// major. The same random key note is used for both the full scale and the pentatonic
		// scale.
		if (screenScale.equals(cancion.getContext().getResources().getStringArray(R.array.tone)[1])) {
			tono = "minor";
			tonoPentatonico = "pentminor";
		}
		else {
			tono = "major";
			tonoPentatonico = "pentmajor";
		}
		int nota = Scale.randomNoteId();
		Scale escalaGenerada = new Scale();
		escalaGenerada.setIdName(tono);
		escalaGenerada.setKeyNoteId(nota);
		
		// A false result means no scale row matches this id name and key note, and the whole
		// generation stops.
		if (escalaGenerada.loadByIdName(cancion.getContext()) == false)
			throw new Exception("No se pudo consultar la escala con datos:" + tono + " " + nota);
		if (cancion.getCancelled())
			return null;
		
		Scale escalaPentatonica = new Scale();
		escalaPentatonica.setIdName(tonoPentatonico);
		escalaPentatonica.setKeyNoteId(nota);
		
		if (escalaPentatonica.loadByIdName(cancion.getContext()) == false)
			throw new Exception("No se pudo consultar la escala con datos:" + tonoPentatonico + " " + nota);
		
		/**
		 * Ahora instrumento para melodia segun el ritmo,
		 * piano por defecto
		 */
		
		Instrument instrumentoMelodia = new Instrument();
		// A random melody instrument is looked up for the rhythm's datetime; if the instrument's
		// datetime is still empty afterwards, piano is used instead. loadByName then completes the
		// instrument, and a failure aborts generation.
		instrumentoMelodia.loadRandom(context, ritmo.getDatetime(), "melody");
		if (instrumentoMelodia.getDatetime().equals(""))
			instrumentoMelodia.setDatetime("piano");

		if (instrumentoMelodia.loadByName(cancion.getContext()) == false) {
			throw new Exception("No se pudo consultar instrumento con idname: "+ "piano");
		}

		if (cancion.getCancelled())
			return null;

		/**
		 * Generar melodias en canales de melodia
		 */
		
		cancion.updateStatus(cancion.getContext().getResources().getString(R.string.stepGeneratingMelodies), startProgress + progressStep, true);
		
		// The pattern's type 2 channels are filled by assemble from the melodies list, in order.
		List<CompositionPattern.CpChannel> melodicChannels = patronCancion.getChannelsOfType(2);
		
		/**
		 * Genera las duraciones posibles para las melodias
		 */
		
		int[] possibleDurations = new int[] { 16, 16, 16, 16, 16, 16, 16, 16, 32, 32 };
		
		for (int i = 0; i < melodicChannels.size(); i++) {
			CompositionPattern.CpChannel canal = melodicChannels.get(i);
			Instrument instrumentoCanal = null;
			
			/**
			 * Si es un instrumento especifico se consulta y si no se encuentra se asigna null
			 * Si es any (cualquiera) se escoge uno al azar
			 */
			
			if (canal.getInstrument().equals("any") == false) {
				instrumentoCanal = new Instrument();
				instrumentoCanal.setDatetime(canal.getInstrument());
				if (instrumentoCanal.loadByKey(cancion.getContext(), ritmo.getDatetime(), "melody") == false) {
					Log.d(TAG, "Instrument for melody not found: " + canal.getInstrument());
					Log.d(TAG, "Omitting melody channel");
					instrumentoCanal = null;
				}
			}
			else {
				instrumentoCanal = new Instrument();
				instrumentoCanal.loadRandom(context, ritmo.getDatetime(), "melody");
				if (instrumentoCanal.loadByName(cancion.getContext()) == false) {
					Log.d(TAG, "Instrument for melody not found: " + canal.getInstrument());
					Log.d(TAG, "Omitting melody channel");
					instrumentoCanal = null;
				}
			}
			
			// A channel left without an instrument is removed from the pattern, not just skipped,
			// so the number of type 2 channels still in the pattern equals the number of melodies
			// that assemble takes by index.
			if (instrumentoCanal == null) {
				patronCancion.removeChannel(canal);
				continue;
			}
			
			// Every note of this channel's melody gets the same length, either 16 or 32.
			int tamaNota = possibleDurations[random.nextInt(10)];
			// Notes are drawn from the pentatonic scale, but the melody is then tagged with the
			// full scale, which assemble reads back from the first melody as the song's scale.
			Melody melodia = Melody.createRandom(
					cancion.getContext(),
					escalaPentatonica, 
					instrumentoCanal, 
					tamaNota,// todas las notas tendran este tamano 
					4,
					9,
					Melody.SHORT_PATTERNS);
			
			melodia.setScale(escalaGenerada);

			// Each melody is saved as soon as it is built; a failed save aborts the generation.
			if (melodia.insert(cancion.getContext(), null) == false)
				throw new Exception("Error guardando melodia generada");
			melodias.add(melodia);
		}
		
		if (cancion.getCancelled())
			return null;
		
		
		/**
		 * Ahora instrumento para armonia.
		 * Se escogen acordes a partir de una sucesion de acordes escogida y se generan las melodias respectivas
		 */

		Instrument instrumentoArmonia = new Instrument();
		// Piano must be loadable by name, or generation stops here; the harmony channels choose
		// their own instruments below.
		instrumentoArmonia.setDatetime("piano");
		if (instrumentoArmonia.loadByName(cancion.getContext()) == false) {
			throw new Exception("No se pudo consultar instrumento con idname: "+ "piano");
		}

		cancion.updateStatus(cancion.getContext().getResources().getString(R.string.stepGeneratingChords), startProgress + progressStep * 2, true);
		// The pattern's type 4 channels receive the chord melodies built in this loop.
		List<CompositionPattern.CpChannel> harmonycChannels = patronCancion.getChannelsOfType(4);
		
		// A single chord sequence, picked for the generated scale, is shared by every harmony
		// channel, so all chord parts follow the same progression.
		ChordMelody.ChordSequence sucesionAcordes = ChordMelody.pickRandomSequence(cancion.getContext(), escalaGenerada);
		if (sucesionAcordes == null) {
			throw new Exception("Error seleccionando chordsequence aleatorio");
		}
		
		for (int i = 0; i < harmonycChannels.size(); i++) {
			CompositionPattern.CpChannel canal = harmonycChannels.get(i);
			Instrument instrumentoCanal = null;
			
			/**
			 * Si es un instrumento especifico se consulta y si no se encuentra se asigna null
			 * Si es any (cualquiera) se escoge uno al azar
			 */
			
			if (canal.getInstrument().equals("any") == false) {
				instrumentoCanal = new Instrument();
				instrumentoCanal.setDatetime(canal.getInstrument());
				if (instrumentoCanal.loadByKey(cancion.getContext(), ritmo.getDatetime(), "chord") == false) {
					Log.d(TAG, "Instrument for chord not found: " + canal.getInstrument());
					Log.d(TAG, "Omitting chord channel");
					instrumentoCanal = null;
				}
			}
			else {
				instrumentoCanal = new Instrument();
				instrumentoCanal.loadRandom(context, ritmo.getDatetime(), "chord");
				if (instrumentoCanal.loadByName(cancion.getContext()) == false) {
					Log.d(TAG, "Instrument for chord not found: " + canal.getInstrument());
					Log.d(TAG, "Omitting chord channel");
					instrumentoCanal = null;
				}
			}

			if (instrumentoCanal == null) {
				patronCancion.removeChannel(canal);
				continue;
			}
			
			ChordMelody.ChordType acordeCanal = null;
			
			/**
			 * Si es un acorde especifico se consulta y si no se encuentra es asigna null (omitir canal)
			 * Si es cualquiera se escoge uno al azar
			 */
			
			if (canal.getChordType().equals("any")) {
				// For any, a bass instrument gets a random chord type containing bass, and other
				// instruments get any chord type that fits the rhythm's gender and meter. Failing
				// to pick at random is fatal.
				if (instrumentoCanal.getDatetime().equals("bass"))
					acordeCanal = ChordMelody.pickRandomChordTypeContaining(cancion.getContext(), ritmo.getGender(), "bass", ritmo.beatNumerator, ritmo.beatDenominator);
				else
					acordeCanal = ChordMelody.pickRandomChordType(cancion.getContext(), ritmo.getGender(), ritmo.beatNumerator, ritmo.beatDenominator);
				
				if (acordeCanal == null)
					throw new Exception("Error seleccionando chordType aleatorio para genero: " + ritmo.getGender());
			}
			else {
				// A named chord type is searched with the bass role for bass instruments and any
				// otherwise; when it is not found, the channel is dropped just below.
				acordeCanal = ChordMelody.findChordType(cancion.getContext(), canal.getChordType(), 
						instrumentoCanal.getDatetime().equals("bass") ? "bass" : "any", ritmo.beatNumerator, ritmo.beatDenominator);
			}

			// When a named chord type is not found, the channel is removed from the pattern, so
			// assemble has as many harmony channels as there are harmonies.
			if (acordeCanal == null) {
				patronCancion.removeChannel(canal);
				continue;
			}
			
			/**
			 * Crear y guardar melodia con acordes
			 */
			
			int ticksPorCompas = MusicUtils.computeMeasureTicks(4, 4, 4);
			
			Melody armonia = ChordMelody.generateMelody(
					cancion.getContext(), 
					escalaGenerada, 
					sucesionAcordes, 
					acordeCanal, 
					instrumentoCanal, 
					ticksPorCompas);

			// As with melodies, a failed save of a chord melody aborts generation.
			if (armonia.insert(cancion.getContext(), null) == false)
				throw new Exception("Error guardando acorde generado");
			armonias.add(armonia);
			
			
		}
		
		if (cancion.getCancelled())
			return null;
		

		/**
		 * Crear canales y asignar elementos
		 */
		
		cancion.updateStatus(cancion.getContext().getResources().getString(R.string.stepWrappingUp), startProgress + progressStep * 3, true);
		// Tempo, meter and mode are copied from the rhythm before assemble, because assemble's
		// final rounding uses mode and the beat fields to compute the measure length.
		Composition cancionFinal = new Composition();
		
		cancionFinal.setBpm(ritmo.getBpm());
		cancionFinal.setBeatNumerator(ritmo.getBeatNumerator());
		cancionFinal.setBeatDenominator(ritmo.getBeatDenominator());
		cancionFinal.setMode(ritmo.getMode());
		cancionFinal.assemble(cancion.getContext(), patronCancion, melodias, armonias, ritmos);
		cancionFinal.setAuthor("Music Touch - Example Studio");
		
		cancionFinal.setName(cancion.getContext().getResources().getString(R.string.generatedCompDefaultName));
		// The default name goes on a throwaway composition because getNextCopyNumber overwrites
		// the fields of the object it runs on with the first row it finds.
		Composition cancionCopia = new Composition();
		cancionCopia.setName(cancionFinal.getName());
		int correlativo = cancionCopia.getNextCopyNumber(cancion.getContext());
		// The final name is rhythm name, key note name, screen scale text and copy number joined
		// by spaces; rhythm Rock, key name K, text Minor and number 3 give Rock K Minor 3.
		String nombreTemp = ritmo.getName() + " " + escalaGenerada.getKeyNote().getNameForIndex(false, 0);
		nombreTemp += " " + screenScale;
		nombreTemp += " " + correlativo;
		cancionFinal.setName(nombreTemp);
		
		
		if (cancion.getCancelled())
			return null;
		
		cancion.updateStatus(
				cancionFinal.getName() + " " + cancion.getContext().getString(R.string.songSuccess), 
				startProgress + progressStep * 4, true);
		
		// The song itself is not saved here; the caller must insert it, which writes the
		// composition row and its channels.
		return cancionFinal;
		
	}

	/**
	 * Builds one Composition per matching row, each with its scale loaded but without channels; a
	 * null or empty cursor yields an empty list.
	 */
	public static List<SavedItem> query(Context context, ContentValues filters) throws Exception {
		DatabaseManager manager = new DatabaseManager(context);
		List<SavedItem> comps = new ArrayList<SavedItem>();
		
		Cursor results = manager.searchCompositionsByFilter(filters);
		if (results != null && results.moveToFirst()) {
			do {
				
				comps.add(new Composition(context, results));
				
			} while (results.moveToNext());
			results.close();
		}
		
		return comps;
	}

	/**
	 * Reads the cursor's current row into this object. Integer flag columns count as true only
	 * when they equal exactly 1.
	 */
	private void readFromCursor(Cursor input) {
		setName(input.getString(input.getColumnIndexOrThrow("name")));
		setAuthor(input.getString(input.getColumnIndexOrThrow("author")));
		setBpm(input.getInt(input.getColumnIndexOrThrow("bpm")));
		
		setItemId(input.getInt(input.getColumnIndexOrThrow("idComposition")));
		// The stored columns beatn, beatd, mode and bpm map to the fields of the same meaning.
		// toContentValues and toJsonData use the same mapping.
		beatNumerator = input.getInt(input.getColumnIndexOrThrow("beatn"));
		beatDenominator = input.getInt(input.getColumnIndexOrThrow("beatd"));
		mode = input.getInt(input.getColumnIndexOrThrow("mode"));
		duration = input.getInt(input.getColumnIndexOrThrow("size"));
		setLabel(input.getString(input.getColumnIndexOrThrow("datetime")));
		
		scale.setId(input.getInt(input.getColumnIndexOrThrow("idScale")));
		scale.setKeyNoteId(input.getInt(input.getColumnIndexOrThrow("keyNoteId")));
		
		setOwner(input.getString(input.getColumnIndexOrThrow("origin")));
		
		setNew(input.getInt(input.getColumnIndexOrThrow("new")) == 1);
		setVerspro(input.getInt(input.getColumnIndexOrThrow("verspro")) == 1);
		setDownloaded(input.getInt(input.getColumnIndexOrThrow("downloaded")) == 1);
	}
	
	private void initFields() {
		channels = new ArrayList<Channel>();
		scale = new Scale();

	}

	public static boolean existsByName(Context context, String name) {
		DatabaseManager manager = new DatabaseManager(context);
		return manager.compositionExists(name);
	}

	/**
	 * Returns 0 when no row matches the name; the id column is read as an int and widened to long.
	 */
	public static long getIdByName(Context context, String name) {
		DatabaseManager manager = new DatabaseManager(context);
		Cursor result = manager.getCompositionIdByName(name);
		if (result != null && result.moveToFirst()) {
			long retval = result.getInt(result.getColumnIndexOrThrow("idComposition"));
			result.close();
			return retval;
		}
		else {
			return 0;
		}
	}

	/**
	 * Returns the id from the first row that getLastComposition yields, or 0 when there is none.
	 */
	public static int getLastId(Context context) {
		DatabaseManager manager = new DatabaseManager(context);
		Cursor results = manager.getLastComposition();
		if (results != null && results.moveToFirst())
			return results.getInt(results.getColumnIndexOrThrow("idComposition"));
		results.close();
		return 0;
	}

	/**
	 * Only the first channel of type 5 is checked, and its answer is returned as it is; a
	 * composition with no such channel gives false.
	 */
	public boolean hasRecording(int recordingId) {
		if (channels.size() > 0)
			for (int i = 0; i < channels.size(); i++) {
				if (channels.get(i).getChannelType() == 5)
					return  channels.get(i).hasElementWithId(recordingId);
			}
		return false;
	}
	
	/**
	 * For database
	 * @param updating true para incluir el id
	 */
	public ContentValues toContentValues(boolean updating) {
		// The id column is added only for updates, so an insert lets the database assign the id.
		ContentValues content = new ContentValues();
		
		if (updating) {
			content.put("idComposition", getItemId());
		}
		
		content.put("name", getName());
		content.put("author", getAuthor());
		content.put("bpm", getBpm());
		content.put("beatn", beatNumerator);
		content.put("beatd", beatDenominator);
		content.put("mode", mode);
		// The datetime column always gets the current time as 14 digits, year to seconds, not the
		// label read from the row, so every save restamps it.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Calendar cal = Calendar.getInstance();
		content.put("datetime", dateFormatter.format(cal.getTime()));
		content.put("idScale", scale.getId());
		content.put("keyNoteId", scale.getKeyNoteId());
		content.put("origin", getOwner());
		content.put("size", getDuration());
		
		content.put("downloaded", getDownloadedInt());
		content.put("verspro", getVersproInt());
		content.put("new", getNewInt());
		
		return content;
	}
	

	@Override
	public boolean load(Context context, DatabaseManager manager) throws Exception {

		// Loading from the database is the only load path for this type.
		return loadFromDb(context, manager);
	}

	/**
	 * GETTERS
	 */
	
	public ArrayList<Channel> getChannels() {
		return channels;
	}
	
	public Scale getScale() {
		return scale;
	}
	

	/**
	 * Turns pattern channels into Channels: it sorts them by first position, gives each type 2, 3
	 * or 4 channel the next melody, rhythm or chord melody from its list, and repeats that item
	 * over each segment. Each list must hold at least as many items as there are channels of its
	 * type, and melodias must not be empty, since its first entry supplies the scale.
	 */
	public void assemble(
			Context context, 
			CompositionPattern patronCancion,
			List<Melody> melodias,
			List<ChordMelody> armonias,
			List<Rhythm> ritmos) throws Exception {
		
		List<CompositionPattern.CpChannel> canalesCpi = patronCancion.getChannels();
		
		// The pattern's own list is sorted in place by the first number of its positions, so 8,40
		// comes before 16. A parse failure is reported to Crashlytics and counts as equal. Items
		// are taken in this sorted order, so the n-th type 2 channel gets the n-th melody.
		Collections.sort(canalesCpi, new Comparator<CompositionPattern.CpChannel>() {

			@Override
			public int compare(CompositionPattern.CpChannel lhs, CompositionPattern.CpChannel rhs) {
				String patronIzq = lhs.getPatternPositions();
				String patronDer = rhs.getPatternPositions();
				String[] patronIzqSplit = patronIzq.split(",");
				String[] patronDerSplit = patronDer.split(",");
	
				
				int orIzq = 0;
				int orDer = 0;
				
				try {
					orIzq = Integer.parseInt(patronIzqSplit[0]);
					orDer = Integer.parseInt(patronDerSplit[0]);
				} catch (Exception ex) {
					FirebaseCrashlytics.getInstance().setCustomKey("Composition", "Error 2");
					FirebaseCrashlytics.getInstance().recordException(ex);
					Log.e(TAG, "Error comparing elements");
					ex.printStackTrace();
					return 0;
				}
				
		        return orIzq - orDer;
			}
		});
		
		// Obtenemos la primera melodia porque todas tienen la misma escala 
		scale = melodias.get(0).getScale();
		
		// This name is temporary; generate replaces it afterwards.
		setName("InstantSong");
		setBpm(ritmos.get(0).getBpm());
		
		/**
		 * Variables auxiliares
		 */
		
		int maximaPosicion = 0;
		int orden = 0;
		int indiceMelodia = 0;
		int indiceRitmo = 0;
		int indiceArmonia = 0;
		
		for (CompositionPattern.CpChannel canal : canalesCpi) {
 			Channel nuevoCanal = new Channel();
 			// Sizes and positions are parallel lists: segment i starts at posiciones[i] and lasts
 			// tamanos[i] ticks, which is why their lengths must match.
 			int[] tamanos = MusicUtils.parseIntList(canal.getPatternSizes());
 			int[] posiciones = MusicUtils.parseIntList(canal.getPatternPositions());
 			
			if (tamanos.length == 0
				|| tamanos.length != posiciones.length) {
				throw new Exception("Error en patron de composicion, sizes no corresponde con positions o tiene tamaño 0");
			}

			
 			nuevoCanal.setChannelType(canal.getChannelType());
 			nuevoCanal.setOrder(orden);
 			nuevoCanal.setVolume(1.0f);
 				
			// Que tipo de canal se trata
 			if (canal.getChannelType() == 2) {
 				Melody nuevaMelodia = melodias.get(indiceMelodia++);
 				nuevoCanal.setInstrument(nuevaMelodia.getInstrument());
 				
 				
 				for (int i = 0; i < tamanos.length; i++) {
 					
 					
 					// A 100-tick segment at position 0 with a 32-tick melody gives three full
 					// copies at 0, 32 and 64, plus a 4-tick remainder at 96.
 					int repeticionesMelodia = tamanos[i] / nuevaMelodia.getDuration();
 					
 					for (int j = 0; j < repeticionesMelodia; j++) {
 						PlayableItem elementoMelodia = nuevaMelodia.clone();
 						elementoMelodia.setChannelPosition(posiciones[i] + nuevaMelodia.getDuration() * j);
 						nuevoCanal.addElement(elementoMelodia);
 						
 						if (maximaPosicion < (elementoMelodia.getDuration() + elementoMelodia.getChannelPosition()))
 							maximaPosicion = elementoMelodia.getDuration() + elementoMelodia.getChannelPosition();
 					}
 					
 					// Si sobra un poco se genera un item con los elementos restantes
 					if (tamanos[i] % nuevaMelodia.getDuration() > 0) {
 						// The remainder is a clone reset to id 0 and inserted as a new row
 						// carrying the shortened duration, while the full copies are clones added
 						// without a save.
 						Melody notaResto = nuevaMelodia.clone();
 						notaResto.setItemId(0);
 						notaResto.setDuration(tamanos[i] % nuevaMelodia.getDuration());
 						notaResto.setChannelPosition(posiciones[i] + repeticionesMelodia * nuevaMelodia.getDuration());
 						if (notaResto.insert(context, null) == false)
 							throw new Exception("Error guardando melodia de menor tamaño");
 						
 						nuevoCanal.addElement(notaResto);
 						
 						if (maximaPosicion < (notaResto.getDuration() + notaResto.getChannelPosition()))
 	 						maximaPosicion = notaResto.getDuration() + notaResto.getChannelPosition();
 					}
 				}
 				
 			}
 			else if (canal.getChannelType() == 3) {
 				Rhythm nuevoRitmo = ritmos.get(indiceRitmo++);
 				
				for (int i = 0; i < tamanos.length; i++) {
					
					int repeticionesRitmo = tamanos[i] / nuevoRitmo.getDuration();
					
					for (int j = 0; j < repeticionesRitmo; j++) {
						PlayableItem elementoRitmo = nuevoRitmo.clone();
						elementoRitmo.setChannelPosition(posiciones[i] + nuevoRitmo.getDuration() * j);
						nuevoCanal.addElement(elementoRitmo);
						
						if (maximaPosicion < (elementoRitmo.getDuration() + elementoRitmo.getChannelPosition()))
							maximaPosicion = elementoRitmo.getDuration() + elementoRitmo.getChannelPosition();
					}
					
					// Si sobra un poco se genera un item con los elementos restantes
					if (tamanos[i] % nuevoRitmo.getDuration() > 0) {
						// Rhythm remainders follow the same arithmetic as melody remainders, but
						// they are also marked hidden.
						Rhythm ritmoResto = nuevoRitmo.clone();
						ritmoResto.setItemId(0);
						ritmoResto.setDuration(tamanos[i] % nuevoRitmo.getDuration());
						ritmoResto.setChannelPosition(posiciones[i] + repeticionesRitmo * nuevoRitmo.getDuration());
						ritmoResto.setHidden(true);
						
						if (ritmoResto.insert(context, null) == false)
							throw new Exception("Error guardando ritmo de menor tamaño");
						
						nuevoCanal.addElement(ritmoResto);
						
						if (maximaPosicion < (ritmoResto.getDuration() + ritmoResto.getChannelPosition()))
	 						maximaPosicion = ritmoResto.getDuration() + ritmoResto.getChannelPosition();
					}
				}
 				
 			}
 			else if (canal.getChannelType() == 4) {
 				
 				nuevoCanal.setVolume(1.0f);
 				
 				// Chord channel volume depends on the instrument: bass plays at 0.8, pad at 0.6,
 				// and anything else stays at 1.0.
 				ChordMelody nuevaArmonia = armonias.get(indiceArmonia++);

 				if (nuevaArmonia.getInstrument().getDatetime().equals("bass"))
 					nuevoCanal.setVolume(0.8f);
 				else if (nuevaArmonia.getInstrument().getDatetime().equals("pad"))
 					nuevoCanal.setVolume(0.6f);
 				
 				nuevoCanal.setInstrument(nuevaArmonia.getInstrument());
 				
 				for (int i = 0; i < tamanos.length; i++) {
 					
 					int repeticionesArmonia = tamanos[i] / nuevaArmonia.getDuration();
 					
 					for (int j = 0; j < repeticionesArmonia; j++) {
 						PlayableItem elementoArmonia = nuevaArmonia.clone();
 						elementoArmonia.setChannelPosition(posiciones[i] + nuevaArmonia.getDuration() * j);
 						nuevoCanal.addElement(elementoArmonia);
 						
 						if (maximaPosicion < (elementoArmonia.getDuration() + elementoArmonia.getChannelPosition()))
 							maximaPosicion = elementoArmonia.getDuration() + elementoArmonia.getChannelPosition();
 					}
 					
 					// Si sobra un poco se genera un item con los elementos restantes
 					if (tamanos[i] % nuevaArmonia.getDuration() > 0) {
 						ChordMelody armoniaResto = nuevaArmonia.clone();
 						armoniaResto.setItemId(0);
 						armoniaResto.setDuration(tamanos[i] % nuevaArmonia.getDuration());
 						armoniaResto.setChannelPosition(posiciones[i] + repeticionesArmonia * nuevaArmonia.getDuration());
 						if (armoniaResto.insert(context, null) == false)
 							throw new Exception("Error guardando melodia de menor tamaño");
 						
 						nuevoCanal.addElement(armoniaResto);
 						
 						if (maximaPosicion < (armoniaResto.getDuration() + armoniaResto.getChannelPosition()))
 	 						maximaPosicion = armoniaResto.getDuration() + armoniaResto.getChannelPosition();
 					}
 				}
 			}
 			// Channels that are not type 2, 3 or 4 are still added, with no elements, and still
 			// use up an order number.
 			addChannel(nuevoCanal);
 			
 			orden++;
		}
		
		/**
		 * El tamaño total se redondea hacia arriba al siguiente compas completo
		 */
		int ticksCompas = MusicUtils.computeMeasureTicks(mode, beatNumerator, beatDenominator);
		int residuo = maximaPosicion % ticksCompas;
		
		if (residuo > 0)
			maximaPosicion = maximaPosicion + ticksCompas - residuo;
		
		setDuration(maximaPosicion);
		
	}
	
	/**
	 * Fills this composition from JSON in the layout toJsonData writes; channels are appended to
	 * any already in the list.
	 */
	public void loadFromJsonString(Context context, String jsonString) throws Exception {
		
		try {
			JSONObject datos = new JSONObject(jsonString);
			JSONArray channelsJson = datos.getJSONArray("channels");
			// The distinct instrument names across all channels are gathered only for the debug
			// log.
			List<String> instrumentsNeeded = new ArrayList<String>();
			
			// Se sacan los instrumentes necesarios en todos los canales
			for (int i = 0; i < channelsJson.length(); i++) {
				List<String> instrumentsTemp = Channel.collectInstrumentNames(channelsJson.getJSONObject(i));
				for (String instName : instrumentsTemp) {
					if (instrumentsNeeded.contains(instName) == false)
						instrumentsNeeded.add(instName);
				}
			}
			
			Log.d(TAG, "Instruments to check: " + instrumentsNeeded.toString());
					
			setName(datos.getString("name"));
			setBpm(datos.getInt("bpm"));
			setBeatDenominator(datos.getInt("beatd"));
			setBeatNumerator(datos.getInt("beatn"));
			setMode(datos.getInt("mode"));
			setOwner(datos.getString("origin"));
			// downloaded is always false after import, whatever the JSON holds.
			setDownloaded(false);
			setDuration(datos.getInt("size"));
			setAuthor(datos.getString("author"));
			
			// The scale is replaced with a new object built from the JSON, not updated in place.
			scale = Scale.fromJson(context, datos.getJSONObject("scale"));
			
			for (int i = 0; i < channelsJson.length(); i++) {
				addChannel(Channel.fromJson(context, channelsJson.getJSONObject(i)));
			}
			
		}
		catch (JSONException ex) {
			// A JSONException is logged and not rethrown, so fields set before the failing key
			// keep their new values.
			Log.e(TAG, "Error " + ex.getMessage());
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Replaces the channels in memory with the ones stored for this item id, then returns each
	 * non-percussion channel's instrument that the device row marks as not downloaded; it needs a
	 * saved item id.
	 */
	public ArrayList<Instrument> getMissingInstruments(Context context) throws Exception {
		ArrayList<Instrument> retval = new ArrayList<Instrument>();
		channels.clear();
		channels.addAll(Channel.loadForComposition(context, getItemId()));
		
		// se obliga a ir a la base de datos porque se sabe que la informacion esta guardada
		// para poder saber si el instrumento ya fue descargado o no.
		if (channels.size() > 0)
			for (int i = 0; i < channels.size(); i++) {
				
				// Se omiten los canales de percusion
				if (channels.get(i).getChannelType() == 3)
					continue;

				long instrumentId = channels.get(i).getInstrumentId();
				
				Instrument instrumentoTemp = new Instrument();
				instrumentoTemp.setItemId(instrumentId);
				instrumentoTemp.loadFromDatabase(context); // se carga desde lo que se tiene en el dispositivo
				
				if (instrumentoTemp.isDownloaded() == false)
					retval.add(instrumentoTemp);
			}
		
		return retval;
	}
	
	/**
	 * Elements are cleared before the channel leaves the list; nothing is removed from the
	 * database here.
	 */
	public void removeChannel(Channel canal) {
		if (canal.hasNoElements() == false)
			canal.clearElements();
		channels.remove(canal);
	}

	/**
	 * Only the first type 5 channel is searched; the loop stops after it even if the id was not
	 * there.
	 */
	public void removeRecording(int recordingId) {
		for (int i = 0; i < channels.size(); i++)
			if (channels.get(i).getChannelType() == 5) {
				channels.get(i).removeElementWithId(recordingId);
				break;
			}
	}
	
	
	/**
	 * The composition row and then each channel are written in one transaction, and the new id is
	 * stored on this object even when it is not positive. Saving stops at the first channel that
	 * fails, and the transaction is committed only if every step succeeded.
	 */
	public boolean insertWithChannels(Context context, DatabaseManager manager) throws Exception {
		
		boolean success = true;
		if (manager == null)
			manager = new DatabaseManager(context);
		
		manager.startTransaction();
		
		long compositionId = manager.insertRow("Composition", toContentValues(false));
		setItemId(compositionId);
		
		if (compositionId > 0) {

			for (int i = 0; i < channels.size() && success; i++) {
				channels.get(i).setCompositionId(compositionId);
				success = channels.get(i).save(context, manager);
			}
			
		}
		else {
			// no se guardo la cancion principal
			success = false;
		}
		
		
		if (success)
			manager.commitTransaction();
		manager.endTransaction();
		
		return success;

	}

	/**
	 * Keeps the given list itself, so later changes to it affect this composition; unlike
	 * setScale, no playback settings are applied.
	 */
	public void setChannels(ArrayList<Channel> channels) {
		this.channels = channels;
	}
	
	/**
	 * Applies the new scale to each current channel, so channels added after this call do not
	 * receive it.
	 */
	public void setScale(Scale scale) {
		this.scale = scale;
		for (Channel channel : channels) {
			channel.applyPlaybackSettings(this.scale);
		}
	}

	/**
	 * Replaces the stored channels: the composition row is updated, all of its stored channels are
	 * deleted, and the current ones are saved again under this id. Any failure leaves the
	 * transaction uncommitted.
	 */
	public boolean updateWithChannels(Context context,
			DatabaseManager manager) throws Exception {
		
		boolean success = true;
		if (manager == null)
			manager = new DatabaseManager(context);

		manager.startTransaction();
		
		success = manager.updateComposition(toContentValues(true));
		
		if (success) {
			success = manager.deleteChannelsOfComposition(getItemId());
			
			if (success)
				for (int i = 0; i < channels.size() && success; i++) {
					channels.get(i).setCompositionId(getItemId());
					success = channels.get(i).save(context, manager);
				}
		}
		
		if (success)
			manager.commitTransaction();
		manager.endTransaction();
		
		return success;
		
	}
	
	@Override
	public boolean isEmpty() {
		// True when there are no channels or when every channel reports itself empty.
		if (channels.size() > 0)
			for (int i = 0; i < channels.size(); i++)
				if (channels.get(i).isEmpty() == false)
					return false;
		return true;
	}
	
	@Override
	public Instrument getInstrument() {
		return null;
	}
	
	@Override
	public void draw(Canvas gfx, MusicalSquareView canvas) {
		
	}

	@Override
	public void setInstrument(Instrument instrumento) {
		
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public void fromJson(Context context, JSONObject json) throws Exception {
		// The JSON object is turned back into a string so that one parser handles both entry
		// points.
		loadFromJsonString(context, json.toString());
	}
	
	@Override
	public boolean insert(Context context, DatabaseManager manager) throws Exception {
		return insertWithChannels(context, manager);
	}

	@Override
	public PlayableItem splitAt(Context context, int position) {
		return null;
	}

	@Override
	public boolean delete(Context context) {
		// Deletes each channel's items, then the channel row, then the composition row, all in one
		// transaction that is committed only if every step succeeds. It works from the channels in
		// memory, so they must be loaded first.
		DatabaseManager manager = new DatabaseManager(context);
		manager.startTransaction();
		boolean success = true;
		
		for (int i = 0; i < channels.size() && success; i++) {
			success = channels.get(i).deleteChannelItemsFromDatabase(context, manager);
			if (success)
				success = channels.get(i).deleteFromDatabase(context, manager);
		}
		if (success)
			success = manager.deleteComposition(getItemId());
		
		if (success)
			manager.commitTransaction();
		manager.endTransaction();
		
		return success;
	}

	@Override
	public JSONObject toJsonData() {
		// Returns null on a JSONException, which getTypeName turns into an error text.
		JSONObject job = new JSONObject();
		try {			
			job.put("name", getName());
			job.put("bpm", getBpm());
			job.put("beatd", getBeatDenominator());
			job.put("beatn", getBeatNumerator());
			job.put("mode", mode);
			// The label is written under the datetime key, mirroring how readFromCursor fills the
			// label from the datetime column.
			job.put("datetime", getLabel());
			job.put("scale", scale.toJson());
			job.put("origin", getOwner());
			job.put("downloaded", downloaded);
			job.put("verspro", isVerspro());
			job.put("new", isNew());
			job.put("size", duration);
			job.put("author", getAuthor());
			
			JSONArray jsonCanales = new JSONArray();
			for (Channel c : channels)
				jsonCanales.put(c.toJson());
			
			job.put("channels", jsonCanales);

		}
		catch (JSONException ex) {
			Log.e(TAG, "Error " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
		return job;
	}

	@Override
	public String getTypeName() {
		// Returns the whole composition serialized as JSON text, not a fixed type name.
		JSONObject json = toJsonData();
		if (json != null)
			return json.toString();
		else
			return "Error creating JSON for " + TAG;
	}

	@Override
	public boolean update(Context context, DatabaseManager manager) throws Exception {
		return updateWithChannels(context, manager);
	}


	public void addChannel(Channel channel) {
		// Duplicates are found with contains, so whether a channel is already present depends on
		// Channel's equals.
		if (channels.contains(channel) == false)
			channels.add(channel);
	}
	
	@Override
	public String toString() {
		return (name.length() == 0 ? "No named composition" : name) + "size: " + getDuration() + " channels:" +channels.size();
	}

	public void clearChannels() {
		channels.clear();
	}

	/**
	 * Channels are cloned one by one, but the scale object is shared with the original, so a
	 * change to it shows in both.
	 */
	@Override
	public Composition clone() {
		Composition nuevo = new Composition();
		nuevo.setItemId(getItemId());
		nuevo.setName(getName());
		nuevo.setBpm(getBpm());
		nuevo.setOwner(getOwner());
		nuevo.setName(getName());
		nuevo.setLabel(getLabel());
		nuevo.setAuthor(getAuthor());
		nuevo.setBeatDenominator(getBeatDenominator());
		nuevo.setBeatNumerator(getBeatNumerator());
		nuevo.setMode(getMode());
		nuevo.setDuration(getDuration());
		nuevo.setOwner(getOwner());
		nuevo.scale = scale;
		
		ArrayList<Channel> canalesNuevos = new ArrayList<Channel>();
		Channel tmpChannel;
		for (Channel channel : channels) {
			tmpChannel = channel.clone();
			canalesNuevos.add(tmpChannel);
		}
		
		nuevo.setChannels(canalesNuevos);
		return nuevo;
	}

	/**
	 * Needs the item id already set. It reads the row, loads the full scale by id, then appends
	 * the stored channels to the current list, returning false when no row exists.
	 */
	public boolean loadFromDb(Context context, DatabaseManager manager) throws Exception {
		if (manager == null)
			manager = new DatabaseManager(context);
		
		Cursor results = manager.getComposition(getItemId());
		
		if (results != null && results.moveToFirst()) {
			readFromCursor(results);
		} else {
			/**
			 * No se encontro la composicion
			 */
			results.close();
			return false;
		}
		
		// cargar escala
		scale.loadById(context);
		results.close();
		
		// cargar canales
		channels.addAll(Channel.loadForComposition(context, getItemId()));
		
		return true;
	}

	
	/**
	 * Reads the first composition found for this name into this object, overwriting its fields,
	 * then looks at the last space-separated part of the found name: Song 3 gives 4, while a name
	 * not ending in digits, or no match, gives 1.
	 */
	public int getNextCopyNumber(Context context) throws Exception {
		int correlativo = 1;
		
		Cursor results = new DatabaseManager(context).searchCompositions(getName());
		
		if (results != null && results.moveToFirst()) {
			readFromCursor(results);
			String[] splitName = getName().split(" ");
			String lastPiece = splitName[splitName.length - 1];
			if (TextUtils.isDigitsOnly(lastPiece)) {
				correlativo = Integer.parseInt(lastPiece);
				correlativo++;
			}
		}
		
		results.close();
		return correlativo;
	}

	/**
	 * Reads the cursor's current row without moving it. A scale that fails to load is reported to
	 * Crashlytics, and the composition is still built, with only the scale's id and key note set
	 * and no channels loaded.
	 */
	public Composition(Context context, Cursor results) {
		initFields();

		readFromCursor(results);
		
		try {
			scale.loadById(context);
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().setCustomKey("Composition", "Error 1");
			FirebaseCrashlytics.getInstance().recordException(e);
			e.printStackTrace();
		}
	}
	
}
