package br.com.midador;

public final class BuildConfig {
    public static final String MIDADOR_API_BASE_URL = System.getProperty("midador.api", "https://api.eventapp.example");
}
