package com.talvilor.maxplayultra;

/** One reading of the configured city's current weather, as Open-Meteo reports it. */
final class WeatherData {
    /** city is the geocoded display name; code is the WMO weather code; temperature is °C. */
    final String city; final double temperature; final int code; final boolean day;

    WeatherData(String city, double temperature, int code, boolean day) {
        this.city = city; this.temperature = temperature; this.code = code; this.day = day;
    }

    /** A RasterAssets.weather name. Clear skies follow day and night; 2 and 3 are cloud. */
    String icon() {
        return code == 0 || code == 1 ? (day ? "sun" : "moon") : code == 2 || code == 3 ? "cloud" : code == 45 || code == 48 ? "fog"
                : code >= 95 ? "storm" : (code >= 71 && code <= 77) || code == 85 || code == 86 ? "snow"
                : code >= 51 && code <= 82 ? "rain" : "unknown";
    }

    String condition() {
        switch (code) {
            case 0: return "Céu limpo";
            case 1: return "Poucas nuvens";
            case 2: return "Parcialmente nublado";
            case 3: return "Nublado";
            case 45: case 48: return "Neblina";
            case 51: case 53: case 55: case 56: case 57: return "Garoa";
            case 61: case 63: case 66: return "Chuva";
            case 65: case 67: return "Chuva forte";
            case 71: case 73: case 75: case 77: return "Neve";
            case 80: case 81: case 82: return "Pancadas de chuva";
            case 85: case 86: return "Pancadas de neve";
            case 95: return "Trovoada";
            case 96: case 99: return "Trovoada com granizo";
            default: return "Tempo indefinido";
        }
    }
}
