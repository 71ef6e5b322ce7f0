/*
 * Translates fixed interface strings from Portuguese into English or Spanish. Each row of the
 * static table holds the Portuguese, English and Spanish text, and the Portuguese text becomes the
 * lookup key for the other two. translate() returns the key unchanged for "pt" or for text that is
 * not in the table, returns the Spanish entry for "es", and returns the English entry for any
 * other language code.
 */
package com.talvilor.maxplayultra;

import java.util.HashMap;
import java.util.Map;

final class LocaleText {

    /**
     * Maps the Portuguese text to {English, Spanish}; it is filled once by the static block and
     * only read after that.
     */
    private static final Map<String, String[]> words = new HashMap<>();

    static {
        String[][] rows = {
            {"CANAIS", "CHANNELS", "CANALES"}, {"FILMES", "MOVIES", "PELÍCULAS"},
            {"SÉRIES", "SERIES", "SERIES"}, {"ANIMES", "ANIME", "ANIME"},
            {"HISTÓRICO", "HISTORY", "HISTORIAL"}, {"BUSCA GLOBAL", "GLOBAL SEARCH", "BÚSQUEDA GLOBAL"},
            {"CONFIGURAÇÕES", "SETTINGS", "AJUSTES"}, {"CONTA E SUPORTE", "ACCOUNT & SUPPORT", "CUENTA Y SOPORTE"},
            {"CANAIS AO VIVO", "LIVE TV", "TV EN VIVO"}, {"Todos", "All", "Todos"},
            {"★ Favoritos", "★ Favorites", "★ Favoritos"}, {"Recentes", "Recent", "Recientes"},
            {"Continuar assistindo", "Continue watching", "Seguir viendo"},
            {"CONTINUAR ASSISTINDO", "CONTINUE WATCHING", "SEGUIR VIENDO"},
            {"CONTINUAR", "CONTINUE", "CONTINUAR"}, {"TEMPORADAS", "SEASONS", "TEMPORADAS"},
            {"▶ ASSISTIR", "▶ WATCH", "▶ VER"}, {"Voltar", "Back", "Volver"},
            {"⌂ Início", "⌂ Home", "⌂ Inicio"}, {"Usuário", "Username", "Usuario"},
            {"Senha", "Password", "Contraseña"}, {"ENTRAR", "SIGN IN", "ENTRAR"},
            {"Salvar acesso", "Remember me", "Guardar acceso"}, {"Mostrar", "Show", "Mostrar"},
            {"BEM-VINDO AO MAX PRO", "WELCOME TO MAX PRO", "BIENVENIDO A MAX PRO"},
            {"Buscar nesta seção", "Search this section", "Buscar en esta sección"},
            {"Busque canais, filmes e séries", "Search channels, movies and series", "Buscar canales, películas y series"},
            {"Atualizar conteúdo", "Refresh content", "Actualizar contenido"},
            {"Tela cheia", "Fullscreen", "Pantalla completa"}, {"Áudio", "Audio", "Audio"},
            {"Legendas", "Subtitles", "Subtítulos"}, {"Resolução", "Resolution", "Resolución"},
            {"Trocar acesso", "Switch account", "Cambiar cuenta"},
            {"Próximo ▶", "Next ▶", "Siguiente ▶"}, {"◀ Anterior", "◀ Previous", "◀ Anterior"},
            {"Limpar histórico", "Clear history", "Borrar historial"},
            {"CANAIS RECENTES", "RECENT CHANNELS", "CANALES RECIENTES"},
            {"Limpar cache", "Clear cache", "Borrar caché"},
            {"Controle parental · alterar PIN", "Parental controls · change PIN", "Control parental · cambiar PIN"},
            {"Player externo opcional", "External player", "Reproductor externo"},
            {"Atualização automática", "Automatic refresh", "Actualización automática"},
            {"Avançar episódio automaticamente", "Automatically play next episode", "Reproducir siguiente episodio"},
            {"Relógio de 12 horas", "12-hour clock", "Reloj de 12 horas"},
            {"Legendas ativadas", "Enable subtitles", "Activar subtítulos"},
            {"Tipo de dispositivo", "Device type", "Tipo de dispositivo"}};
        // Column 0 becomes the key and the rest becomes a two-element array; if a later row had
        // the same Portuguese text, it would replace the earlier one.
        for (String[] row : rows) words.put(row[0], new String[]{row[1], row[2]});
    }

    static String translate(String key, String language) {
        String[] value = words.get(key);
        // For example, "Voltar" gives "Volver" for "es" and "Back" for "en" or "fr". The language
        // is only read when the key is found, so a null language throws for a known key but not
        // for an unknown one.
        return value == null || language.equals("pt") ? key : value[language.equals("es") ? 1 : 0];
    }
}
