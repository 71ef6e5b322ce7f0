/*
 * Turns a JSON array of match records into read-only Game objects. Each game's free-text status
 * becomes a Phase, and its date and time become a kickoff instant in the São Paulo zone. parse
 * keys games by an id built from competition, teams, resolved day and time, so duplicate records
 * collapse; merge joins two parsed lists the same way. featured, filter and the when and badge
 * helpers then pick and label games for display. Channel names are reduced to comparable keys by
 * normalizeChannelName, base and alias, and ChannelIndex uses those keys to find Repository.Item
 * entries for a broadcast name.
 */
package com.talvilor.maxplayultra;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SportsData {
    /**
     * OTHER is whatever status text matches none of the finished, live or upcoming patterns in
     * phase.
     */
    enum Phase { LIVE, UPCOMING, FINISHED, OTHER }

    static final String URL = "https://sports.example/jogos.json";
    static final String TOMORROW_URL = URL;
    /**
     * All day arithmetic here uses this zone: kickoff parsing, the day inside each id, and the
     * relative labels in when.
     */
    static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");

    /**
     * A broadcast entry from a game's canais array; missing keys become empty strings through
     * optString.
     */
    final static class Channel {
        final String name;
        final String image;
        Channel(JSONObject object) {
            name = object.optString("nome");
            image = object.optString("img_url");
        }
    }

    final static class Game {
        final String competition;
        final String date;
        final String time;
        final String status;
        final String home;
        final String away;
        final String homeImage;
        final String awayImage;
        final String competitionImage;
        final String score1;
        final String score2;
        /**
         * True only when both scores are plain digit strings, so an empty or non-numeric score
         * shows VS.
         */
        final boolean hasScore;
        final Phase phase;
        /**
         * Epoch millis, or Long.MAX_VALUE when the date or time could not be parsed.
         */
        final long kickoff;
        final String id;
        /**
         * The full JSON text of the record, so unlike id it changes whenever any field, such as
         * score or status, changes.
         */
        final String fingerprint;
        final List<Channel> channels;

        Game(JSONObject object, long nowMillis) {
            competition = object.optString("competicao");
            date = object.optString("data_jogo");
            time = object.optString("horario");
            status = object.optString("status");
            home = object.optString("time1");
            away = object.optString("time2");
            homeImage = object.optString("img_time1_url");
            awayImage = object.optString("img_time2_url");
            competitionImage = object.optString("img_competicao_url");
            score1 = object.optString("placar_time1");
            score2 = object.optString("placar_time2");
            hasScore = score1.matches("\\d+") && score2.matches("\\d+");
            phase = phase(status);
            kickoff = kickoff(date, time, nowMillis);
            // Uses the resolved ISO day instead of the raw date text when kickoff is known, so
            // "hoje" in one feed and the matching "dd/MM" in another give the same key. The time
            // part stays raw text.
            id = competition + "|" + home + "|" + away + "|" + (kickoff == Long.MAX_VALUE
                    ? date
                    : LocalDateTime.ofInstant(Instant.ofEpochMilli(kickoff), ZONE).toLocalDate()) + "|" + time;
            fingerprint = object.toString();
            List<Channel> channelList = new ArrayList<>();
            JSONArray channelArray = object.optJSONArray("canais");
            if (channelArray != null) {
                for (int i = 0; i < channelArray.length(); i++) {
                    JSONObject channel = channelArray.optJSONObject(i);
                    // Entries in canais that are not objects are skipped.
                    if (channel != null) channelList.add(new Channel(channel));
                }
            }
            channels = Collections.unmodifiableList(channelList);
        }

        /**
         * Gives "2 - 1" style text only when both scores are numeric, otherwise the literal VS.
         */
        String versus() {
            return hasScore ? score1 + " - " + score2 : "VS";
        }

        /**
         * Compares against the current date read from the clock in ZONE, not the nowMillis used at
         * parse time, so labels stay correct after midnight. A kickoff on the next day gives
         * "Amanhã • 21:30"; an unknown kickoff keeps the raw date text.
         */
        String when() {
            String label = date;
            if (kickoff != Long.MAX_VALUE) {
                LocalDate day = Instant.ofEpochMilli(kickoff).atZone(ZONE).toLocalDate();
                LocalDate today = LocalDate.now(ZONE);
                label = day.equals(today) ? "Hoje"
                        : day.equals(today.plusDays(1)) ? "Amanhã"
                        : day.format(DateTimeFormatter.ofPattern("dd/MM"));
            }
            return label + " • " + time;
        }

        /**
         * LIVE shows the raw status after the live prefix, and FINISHED shows a fixed label.
         * Anything else shows the status, if any, followed by when(); for example "Agendado" gives
         * "Agendado · Hoje • 21:30".
         */
        String badge() {
            if (phase == Phase.LIVE) return "AO VIVO · " + status;
            if (phase == Phase.FINISHED) return "ENCERRADO";
            if (status.isEmpty()) return when();
            return status + " · " + when();
        }
    }

    /**
     * The checks run in the order finished, live, upcoming, so text that fits several counts as
     * the first. A digit run followed by an apostrophe-like mark or "min", such as "45+2'" or "30
     * min", means LIVE. An empty status means UPCOMING.
     */
    static Phase phase(String raw) {
        String text = Rules.fold(raw).trim();
        if (text.matches(".*(fim de jogo|encerrad|finalizad|terminad|full.?time|finished).*") || text.equals("ft") || text.equals("final")) return Phase.FINISHED;
        if (text.equals("int") || text.equals("ht") || text.contains("intervalo") || text.contains("ao vivo") || text.equals("live") || text.contains("andamento") || text.matches(".*\\d+\\s*(?:['’′]|min).*") || text.matches("[12]\\s*tempo") || text.contains("prorrogacao") || text.equals("penaltis")) return Phase.LIVE;
        if (text.isEmpty() || text.equals("ns") || text.equals("agendado") || text.contains("nao iniciad") || text.equals("scheduled")) return Phase.UPCOMING;
        return Phase.OTHER;
    }

    /**
     * Any parse failure returns Long.MAX_VALUE, which marks an unknown kickoff elsewhere and sorts
     * last. A bare "dd/MM" takes the year that puts it nearest nowMillis, so "01/01" seen on
     * December 31 is the next day. The time must fit "H:mm", e.g. "9:05" or "21:30".
     */
    static long kickoff(String date, String time, long nowMillis) {
        try {
            String day = Rules.fold(date);
            LocalDate today = Instant.ofEpochMilli(nowMillis).atZone(ZONE).toLocalDate();
            LocalDate kickoffDay;
            // Relative words resolve against the day of nowMillis in ZONE, not against the device
            // clock.
            if (day.equals("hoje")) kickoffDay = today;
            else if (day.equals("amanha")) kickoffDay = today.plusDays(1);
            else if (day.equals("ontem")) kickoffDay = today.minusDays(1);
            else if (date.matches("\\d{2}/\\d{2}")) {
                kickoffDay = LocalDate.parse(date + "/" + today.getYear(), DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                // Keeps the date within six months of today. If today is in January, "20/11" first
                // parses as November of this year, which is more than six months ahead, so it
                // moves back a year.
                if (kickoffDay.isBefore(today.minusMonths(6))) kickoffDay = kickoffDay.plusYears(1);
                else if (kickoffDay.isAfter(today.plusMonths(6))) kickoffDay = kickoffDay.minusYears(1);
            }
            else if (date.contains("/")) kickoffDay = LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            else kickoffDay = LocalDate.parse(date);
            LocalTime kickoffTime = LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm"));
            return LocalDateTime.of(kickoffDay, kickoffTime).atZone(ZONE).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Drops entries that are not objects or that lack either team name. If a non-empty array loses
     * every entry, the method throws, so a feed of the wrong shape reports an error rather than
     * zero games. An empty array returns an empty list.
     */
    static List<Game> parse(String body, long nowMillis) throws JSONException {
        JSONArray games = new JSONArray(body);
        LinkedHashMap<String, Game> result = new LinkedHashMap<>();
        for (int i = 0; i < games.length(); i++) {
            JSONObject object = games.optJSONObject(i);
            if (object == null || object.optString("time1").isEmpty() || object.optString("time2").isEmpty()) continue;
            Game game = new Game(object, nowMillis);
            // A later record with the same id replaces the stored game but keeps the first one's
            // position in iteration order.
            result.put(game.id, game);
        }
        if (games.length() > 0 && result.isEmpty()) throw new JSONException("No valid games");
        return Collections.unmodifiableList(new ArrayList<>(result.values()));
    }

    /**
     * Inserts tomorrow first and today second, so on an id clash the today copy wins while keeping
     * tomorrow's position. The result lists tomorrow's games, then today-only games.
     */
    static List<Game> merge(List<Game> today, List<Game> tomorrow) {
        LinkedHashMap<String, Game> result = new LinkedHashMap<>();
        for (Game game : tomorrow) result.put(game.id, game);
        for (Game game : today) result.put(game.id, game);
        return Collections.unmodifiableList(new ArrayList<>(result.values()));
    }

    /**
     * Ranks LIVE first, then UPCOMING games whose kickoff is still ahead, then UPCOMING games
     * already past kickoff, then the rest, with ties broken by earliest kickoff. An unknown
     * kickoff counts as ahead and sorts last in its rank. Returns null for an empty list.
     */
    static Game featured(List<Game> games, long nowMillis) {
        return games.stream().min(Comparator
                .comparingInt((Game game) -> game.phase == Phase.LIVE ? 0 : game.phase == Phase.UPCOMING && game.kickoff >= nowMillis ? 1 : game.phase == Phase.UPCOMING ? 2 : 3)
                .thenComparingLong(game -> game.kickoff)).orElse(null);
    }

    /**
     * A group of "results" accepts any numeric score or a FINISHED game, and an unrecognized group
     * accepts every game. An empty competition turns off that check. The sort is stable, so equal
     * kickoffs keep input order and unknown kickoffs come last.
     */
    static List<Game> filter(List<Game> games, String group, String competition) {
        List<Game> result = new ArrayList<>();
        for (Game game : games) {
            if (!competition.isEmpty() && !competition.equals(game.competition)) continue;
            boolean accepted = group.equals("live") ? game.phase == Phase.LIVE
                    : group.equals("upcoming") ? game.phase == Phase.UPCOMING
                    : group.equals("results") ? game.hasScore || game.phase == Phase.FINISHED
                    : group.equals("finished") ? game.phase == Phase.FINISHED : true;
            if (accepted) result.add(game);
        }
        result.sort(Comparator.comparingLong(game -> game.kickoff));
        return result;
    }

    /**
     * After folding, "+" becomes the word plus, and every run of characters outside a-z and 0-9
     * becomes one space. Only lowercase letters, digits and single spaces remain.
     */
    static String normalizeChannelName(String source) {
        return Rules.fold(source).replace("+", " plus ").replaceAll("[^a-z0-9]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Removes quality and codec tokens as whole words, so "sportv 2 fhd" becomes "sportv 2". "h
     * 265" is listed because normalization splits "h.265" into two words.
     */
    static String base(String source) {
        return normalizeChannelName(source)
                .replaceAll("\\b(?:fhd|uhd|hd|sd|4k|8k|h265|h264|hevc|h 265|h 264|60fps|30fps)\\b", " ")
                .trim().replaceAll("\\s+", " ");
    }

    /**
     * The sport tv rule runs before the sportv 1 rule, so "sport tv 1" becomes "sportv 1" and then
     * "sportv". A name that fits no rule is returned as its base form.
     */
    static String alias(String source) {
        String name = base(source);
        if (name.equals("sport tv") || name.matches("sport tv [1-9]")) name = name.replace("sport tv", "sportv");
        if (name.equals("sportv 1")) name = "sportv";
        if (name.equals("espn 1")) name = "espn";
        if (name.equals("ge tv") || name.equals("getv")) name = "ge tv";
        if (name.equals("premiere clubes")) name = "premiere";
        return name;
    }

    /**
     * Builds a new ChannelIndex on each call, so every lookup walks the whole channel list.
     */
    static List<Repository.Item> match(String name, List<Repository.Item> channels) {
        return new ChannelIndex(channels).match(name);
    }

    /**
     * Maps each alias key to the repository items that produce it; one item can sit under up to
     * two keys.
     */
    final static class ChannelIndex {
        final List<Repository.Item> source;
        final Map<String, List<Repository.Item>> names = new HashMap<>();

        ChannelIndex(List<Repository.Item> channels) {
            source = channels;
            for (Repository.Item channel : channels) {
                Set<String> aliases = new HashSet<>();
                aliases.add(alias(channel.name));
                // The second key drops one leading br, brasil, brazil or canal word, so "canal
                // espn" is also found under "espn". The set stops the item from being added twice
                // when both keys are equal.
                aliases.add(alias(base(channel.name).replaceFirst("^(?:br|brasil|brazil|canal) ", "")));
                for (String key : aliases) names.computeIfAbsent(key, ignored -> new ArrayList<>()).add(channel);
            }
        }

        /**
         * Looks up only the alias of the requested name and keeps the first item for each id. The
         * sort is stable and puts an exact normalized name first, the same base name second, and
         * other alias hits last. For "espn hd", the items "espn hd", "espn fhd" and "espn 1" rank
         * 0, 1 and 2. An unknown name gives an empty list.
         */
        List<Repository.Item> match(String name) {
            String original = normalizeChannelName(name);
            String root = base(name);
            List<Repository.Item> result = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (Repository.Item channel : names.getOrDefault(alias(name), Collections.emptyList())) {
                if (ids.add(channel.id)) result.add(channel);
            }
            result.sort(Comparator.comparingInt((Repository.Item channel) -> normalizeChannelName(channel.name).equals(original) ? 0 : base(channel.name).equals(root) ? 1 : 2));
            return result;
        }
    }
}
