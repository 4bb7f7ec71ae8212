package br.com.midador;

public final class BuildConfig {
    public static final String MIDADOR_API_BASE_URL = "https://api.eventapp.example";
}
