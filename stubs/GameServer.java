/*
 * Stand-in for the game's server, which is not part of this project and is not rebuilt here.
 * A small plain Java SE program (java stubs/GameServer.java PORT) that speaks the MIDlet's line
 * protocol on the loopback address for whoever connects: guests and returning users, player
 * records, 50 tables of two seats with their watchers, ready and start, relaying clears (2002)
 * and chat, and booking wins, losses and the double loss for leaving a round. State lives in
 * memory only. Lines are UTF-8, "CODE?key=value&key=value".
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
	static final List<Client> clients = new ArrayList<>();
	static final Map<String, Player> players = new HashMap<>();
	static final Table[] tables = new Table[51];
	static final Random random = new Random();
	static int nextId = 1001;
	static final String[][] TIPS = {
		{"1", "提示", "三个或更多同色的泡泡连在一起就会消去，不再连着顶行的泡泡会一起掉落。"},
		{"2", "提示", "每消去十二个，对方的泡泡就会下压一行。泡泡压到底行就输了。"},
		{"3", "提示", "游戏尚未结束强行退出会被双倍扣分。"}};

	public static void main(String[] args) throws IOException {
		for (int i = 1; i <= 50; i++) tables[i] = new Table(i);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("game server stand-in on port " + args[0]);
		while (true) {
			Client c = new Client(server.accept());
			new Thread(c).start();
		}
	}

	static class Player {
		String user, name, password, id;
		int score = 100, wins, losses;
		String record(String state, int table) {
			int rate = wins + losses == 0 ? 0 : wins * 100 / (wins + losses);
			return "id=" + user + "&nm=" + name + "&sc=" + score + "&wn=" + wins + "&ls=" + losses + "&rt=" + rate
					+ "&lv=" + Math.max(1, score / 20) + "&st=" + state + "&x8=0&x9=0&xa=0&av=" + (Integer.parseInt(id) % 5) + "&tb=" + table;
		}
	}

	static class Table {
		final int number;
		final Client[] seats = new Client[2];
		final List<Client> watchers = new ArrayList<>();
		final int[] wins = new int[2];
		final int[] delta = new int[2];
		boolean playing;
		Table(int number) { this.number = number; }

		String row() {
			if (seats[0] == null && seats[1] == null) return number + "''''''";
			return number + "'" + (playing ? "1" : "0") + "'" + user(0) + "'" + user(1) + "'" + state(0) + "'" + state(1) + "'";
		}
		String user(int s) { return seats[s] == null ? "" : seats[s].player.user; }
		String state(int s) {
			Client c = seats[s];
			if (c == null) return "";
			return playing ? "4" : c.ready ? "3" : c.inGame ? "2" : "5";
		}
		List<Client> members() {
			List<Client> all = new ArrayList<>(watchers);
			for (Client c : seats) if (c != null && c.inGame) all.add(c);
			return all;
		}
		/** Ends the round: the loser's seat loses factor times the points, the other seat wins. */
		void endRound(int loser, int factor) {
			int winner = 1 - loser;
			playing = false;
			wins[winner]++;
			delta[loser] = -10 * factor;
			delta[winner] = 10;
			for (int s = 0; s < 2; s++) {
				if (seats[s] == null) continue;
				seats[s].ready = false;
				Player p = seats[s].player;
				p.score += delta[s];
				if (s == winner) p.wins++; else p.losses++;
			}
			for (Client c : members()) if (c != seats[loser]) c.send("2006?p=" + (loser + 1));
		}
	}

	static class Client implements Runnable {
		final Socket socket;
		OutputStream out;
		Player player;
		Table table;
		int seat = -1;
		boolean inGame, ready, watching;

		Client(Socket socket) { this.socket = socket; }

		synchronized void send(String line) {
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				out = socket.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = in.readLine()) != null) {
					synchronized (GameServer.class) {
						handle(line);
					}
				}
			} catch (IOException e) {
			}
			synchronized (GameServer.class) {
				if (player != null) {
					leave();
					clients.remove(this);
					broadcast("1004?id=" + player.user, null);
					sendTables();
				}
			}
		}

		void handle(String line) {
			int code = Integer.parseInt(line.substring(0, 4));
			Map<String, String> q = query(line);
			if (player == null && code != 1) return;
			switch (code) {
			case 1: login(q); break;
			case 28: sit(Integer.parseInt(q.get("t")), Integer.parseInt(q.get("p")) - 1); break;
			case 29:
				if (seat < 0) break;
				inGame = true;
				send("1010?t=" + table.number + "&p=" + (seat + 1) + "&m=2");
				sendTables();
				break;
			case 30:
				leave();
				table = tables[Integer.parseInt(q.get("t"))];
				table.watchers.add(this);
				watching = true;
				send("1010?t=" + table.number + "&p=" + q.get("p") + "&m=6");
				break;
			case 32: leave(); sendTables(); sendPlayers(); break;
			case 33:
				if (seat >= 0 && table.playing) {
					table.endRound(seat, 1);
					sendTables();
					sendPlayers();
				}
				break;
			case 34:
				if (table == null) break;
				if (q.get("n").equals("gameinidata")) {
					send("2010?s=0&w1=" + table.wins[0] + "&w2=" + table.wins[1]);
				} else {
					send("2011?d1=" + table.delta[0] + "&d2=" + table.delta[1] + "&c1=" + score(0) + "&c2=" + score(1));
				}
				break;
			case 35: chat(q.get("m")); break;
			case 36: ready(); break;
			case 2002:
				if (seat >= 0 && table.playing && table.seats[1 - seat] != null) table.seats[1 - seat].send(line);
				break;
			}
		}

		void login(Map<String, String> q) {
			Player p = players.get(q.getOrDefault("u", ""));
			if (p == null || !p.password.equals(q.get("w"))) {
				p = new Player();
				p.id = "" + nextId++;
				p.user = "g" + p.id;
				p.name = "游客" + p.id;
				p.password = "" + (100000 + random.nextInt(900000));
				players.put(p.user, p);
			}
			player = p;
			clients.add(this);
			send("1001?u=" + p.user + "&w=" + p.password + "&i=" + p.id + "&r=1");
			StringBuilder pages = new StringBuilder("1002?");
			for (String[] t : TIPS) pages.append("pi=").append(t[0]).append("&pt=").append(t[1]).append("&px=").append(t[2]).append('&');
			send(pages.toString());
			sendPlayers();
			sendTables();
		}

		void sit(int number, int s) {
			Table t = tables[number];
			if (t.seats[s] != null && t.seats[s] != this) {
				send("1008?m=这个座位已经有人了");
				return;
			}
			if (t != table || s != seat) leave();
			table = t;
			seat = s;
			t.seats[s] = this;
			send("1009?t=" + number + "&p=" + (s + 1));
			Client other = t.seats[1 - s];
			if (other != null && other.inGame) other.send("1013?p=" + (s + 1));
			sendTables();
			sendPlayers();
		}

		void ready() {
			if (seat < 0 || !inGame || table.playing) return;
			ready = true;
			Client other = table.seats[1 - seat];
			if (other != null && other.ready && other.inGame) {
				table.playing = true;
				ready = other.ready = false;
				send("1011?");
				other.send("1011?");
				for (Client c : table.watchers) c.send("2010?s=0&w1=" + table.wins[0] + "&w2=" + table.wins[1]);
			}
			sendTables();
		}

		/** Leaves the seat or the watchers; leaving a round in play is a double loss. */
		void leave() {
			Table t = table;
			if (t == null) return;
			if (seat >= 0) {
				if (t.playing) t.endRound(seat, 2);
				t.seats[seat] = null;
				t.wins[0] = t.wins[1] = 0;
				broadcast("1006?t=" + t.number + "&p=" + (seat + 1), this);
			}
			t.watchers.remove(this);
			table = null;
			seat = -1;
			inGame = ready = watching = false;
		}

		void chat(String message) {
			if (message == null || message.isEmpty()) return;
			String line = "1007?f=" + player.name + "&m=" + message;
			if (table != null && (inGame || watching)) {
				for (Client c : table.members()) if (c != this) c.send(line);
			} else {
				broadcast(line, this);
			}
		}

		String score(int s) { return table.seats[s] == null ? "0" : "" + table.seats[s].player.score; }
	}

	static Map<String, String> query(String line) {
		Map<String, String> q = new HashMap<>();
		int mark = line.indexOf('?');
		if (mark < 0) return q;
		for (String pair : line.substring(mark + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return q;
	}

	static void broadcast(String line, Client except) {
		for (Client c : clients) if (c != except) c.send(line);
	}

	static void sendPlayers() {
		StringBuilder line = new StringBuilder("1003?");
		for (Client c : clients) {
			line.append(c.player.record(c.table == null || c.seat < 0 ? "1" : c.table.state(c.seat), c.table == null ? 0 : c.table.number)).append('&');
		}
		broadcast(line.toString(), null);
	}

	static void sendTables() {
		StringBuilder line = new StringBuilder("1005?'");
		for (int i = 1; i <= 50; i++) line.append(tables[i].row());
		broadcast(line.toString(), null);
	}
}
