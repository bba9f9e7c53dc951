/*
 * Keeps a static table of entries and the selected index that createView and currentName read.
 * Selecting a different entry releases the cached engine, which getEngine builds on demand by
 * reflection.
 */
package unnamed;

import java.util.Hashtable;

import main.Main;

public class ViewRegistry {

	/**
	 * Column 0 is the name matched by findVersion and indexOfEntry, column 3 picks the view class
	 * in createView, and column 5 is what findVersion returns.
	 */
	public static final String[][] entries = {{"Popo","泡泡龙","r","Table2","1.0","5"}};
	public static int selectedIndex = -1;
	public static EngineCanvas engine = null;
	public static Main app;
	public static final void setApp(Main app1) { app = app1; }

	public static final DataTable createView(Hashtable data) {
		// selectedIndex must first be set by select; at -1 this indexing throws.
		String viewType = entries[selectedIndex][3];
		TableList table = null;

		// Only "Table2" maps to a TableList; any other type gives null.
		if (viewType.equals("Table2")) {
			table = new TableList(data, app);
		}
		return table;
	}

	public static final String currentName() {
		return (entries[selectedIndex][0]);
	}

	public static final EngineCanvas getEngine() {
		// The engine is created on first use and kept, once attached, until releaseEngine. When
		// creation fails, null is returned and the next call tries again.
		if (engine == null) {
			try {
				EngineCanvas instance = (EngineCanvas) Class.forName("unnamed.BattleScreen").newInstance();
				instance.attach(app);
				engine = instance;
			} catch (Exception ex) {
				return null;
			}
		}
		return engine;
	}

	public static final String findVersion(String name) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][0].equals(name)) {
				return entries[i][5];
			}
		}
		return "4";
	}

	public static final int indexOfEntry(String name) {
		for (int i = 0; i < entries.length; i++) {
			if (entries[i][0].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public static final void releaseEngine() {
		if (engine != null) {
			engine.stopLoop();
			engine = null;
		}
	}

	public static final void select(int idx) {
		if (selectedIndex != idx) {
			selectedIndex = idx;
			releaseEngine();
		}
	}
}
