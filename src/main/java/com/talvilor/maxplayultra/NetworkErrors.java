/*
 * Turns failures into the pt-BR text the screens show, tells account problems (which open the
 * support page) from other errors, and decides whether a failed read is worth a second try.
 */
package com.talvilor.maxplayultra;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

final class NetworkErrors {
    private NetworkErrors() { }

    /**
     * Library failures get a fixed message by type. Text the app threw itself (a panel's error
     * field, "Servidor retornou HTTP n.", account messages, Repository's wrap of an earlier
     * message) is already meant for the user and is kept, so applying this twice changes nothing.
     * Only the types the app throws on purpose count: a null dereference in its code also starts
     * in its code, but its text is for developers.
     */
    static String message(Exception error) {
        String text = error.getMessage();
        if (error instanceof UnknownHostException) return "Servidor não encontrado. Verifique sua conexão com a internet.";
        if (error instanceof ConnectException) return "Não foi possível conectar ao servidor.";
        if (error instanceof InterruptedIOException) return "O servidor demorou para responder. Tente novamente.";
        if (error instanceof SSLException) return "Falha na conexão segura com o servidor.";
        if (error instanceof JSONException) return "Resposta inválida do servidor.";
        if (own(error) && text != null && !text.trim().isEmpty() && (error instanceof IOException || error instanceof InterruptedException || error instanceof IllegalStateException)) return text;
        if (error instanceof InterruptedException) return "Operação cancelada.";
        if (error instanceof IOException) return "Falha de comunicação com o servidor. Tente novamente.";
        return "Não foi possível concluir a operação.";
    }

    /**
     * Only the account states HomeData.supportStatus knows send the user to support; "" (the
     * plain login page) must stay false or login("") would recurse.
     */
    static boolean needsSupport(String message) {
        String folded = Rules.fold(message);
        return folded.contains("conta bloqueada") || folded.contains("conta desativada") || folded.contains("assinatura vencida");
    }

    /**
     * A dropped, reset or timed-out read may work the second time. Not retried: a cancelled or
     * interrupted call, failures that repeat the same way (unknown host, refused connection, TLS),
     * and a plain IOException the app threw itself (an HTTP status, an oversized body); a plain
     * one from the HTTP library means the stream ended early.
     */
    static boolean retryRead(IOException error, boolean canceled, boolean interrupted) {
        return !canceled && !interrupted && !(error instanceof UnknownHostException) && !(error instanceof ConnectException)
                && !(error instanceof SSLException) && !(error.getClass() == IOException.class && own(error));
    }

    // Thrown by this app's code: the frame that created the exception is one of its classes.
    private static boolean own(Throwable error) {
        StackTraceElement[] trace = error.getStackTrace();
        return trace.length > 0 && trace[0].getClassName().startsWith("com.talvilor.maxplayultra.");
    }
}
