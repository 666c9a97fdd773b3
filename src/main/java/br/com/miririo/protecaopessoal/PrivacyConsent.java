/*
 * Shows a one-time, scrollable consent dialog with the data-use disclosure and records acceptance
 * in private preferences, so later calls skip straight to the caller's callback. request checks
 * granted first. Only a checked box plus a successful synchronous preference write lets the
 * Authorize button close the dialog, apply base protection and then run the callback. Refusing
 * finishes the calling activity instead.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PrivacyConsent {
    /**
     * Stored consent version. granted tests for equality, so raising this makes every earlier
     * acceptance stale and the dialog appears again; the default of 0 means never accepted.
     */
    private static final int VERSION = 1;
    static final String DISCLOSURE =
            "Empresa Exemplo — Proteção pessoal\n\n" +
            "Use somente no seu próprio celular. O painel vinculado poderá bloquear a tela, tocar e vibrar, alterar proteções e ocultar os aplicativos que você escolher. Ocultar pode impedir o funcionamento do aplicativo. O gerenciamento pode impedir alterações e desinstalações; o Android informa que o aparelho é gerenciado.\n\n" +
            "Ao vincular, enviamos ao painel o identificador do aparelho, modelo, versão, token de notificações, estado das conexões e proteções, nomes, pacotes e ícones dos aplicativos instalados. Esses dados são atualizados enquanto houver vínculo.\n\n" +
            "Se você ativar o modo perdido pelo painel, coletamos a localização, inclusive em segundo plano e com o app fechado, para mostrar a última posição. Uma notificação identifica a localização ativa. Você pode parar o acompanhamento ou desativar o modo perdido no painel.\n\n" +
            "Os dados são transmitidos por HTTPS e tratados pela Empresa Exemplo, usando Google/Firebase e Vercel. Não compartilhe sua conta, PIN ou QR de vínculo. Quem tiver acesso ao painel e ao PIN poderá executar comandos.\n\n" +
            "Em Configurações do app, Remover vínculo interrompe a comunicação e solicita a exclusão dos dados do aparelho no painel. Isso não remove automaticamente o Device Owner nem suas proteções locais. Para consultar as opções de saída mesmo com o ícone oculto, adicione Gerenciamento Empresa Exemplo aos atalhos rápidos do Android. A restauração de fábrica encerra o gerenciamento e apaga os dados locais. Pedidos de acesso ou exclusão: contato@empresa-exemplo.example. Contato: Empresa Exemplo. Você pode recusar agora; nenhum vínculo será iniciado.";

    static boolean granted(Context context) {
        return context.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE)
                .getInt("version", 0) == VERSION;
    }

    /**
     * When consent is already current, accepted runs immediately and no UI is built.
     * setCancelable(false) blocks back and outside taps, so the only exits are Refuse or
     * Authorize.
     */
    static void request(Activity activity, Runnable accepted) {
        if (granted(activity)) { accepted.run(); return; }
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density); content.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(activity); text.setText(DISCLOSURE); text.setTextSize(16); content.addView(text);
        CheckBox check = new CheckBox(activity);
        check.setText("Sou o dono deste celular e autorizo o gerenciamento e o uso de dados descritos acima.");
        content.addView(check);
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        // The neutral and positive buttons get null listeners here so the builder's automatic
        // dismiss-on-click does not apply to them. Their real listeners are attached in the show
        // listener, the first point where getButton returns the buttons.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Antes de ativar a proteção").setView(scroll).setCancelable(false)
                .setNeutralButton("Privacidade", null)
                .setNegativeButton("Recusar", (ignored, which) -> activity.finish())
                .setPositiveButton("Autorizar", null).create();
        dialog.setOnShowListener(shown -> {
            // Fixes the scroll area at half the screen height, for example 1200 px on a 2400 px
            // display, so the buttons stay reachable below the long text.
            scroll.getLayoutParams().height = activity.getResources().getDisplayMetrics().heightPixels / 2;
            scroll.setLayoutParams(scroll.getLayoutParams());
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> PrivacyPolicy.show(activity));
            // Authorize starts disabled and then tracks the checkbox through the listener on the
            // next line.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            check.setOnCheckedChangeListener((ignored, enabled) -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Guards against a click arriving while the box is unchecked.
                if (!check.isChecked()) return;
                // commit writes synchronously and returns false on failure. In that case the
                // dialog stays open and nothing runs, so acceptance is never acted on unless it
                // was saved.
                if (!activity.getSharedPreferences("privacy_consent", Context.MODE_PRIVATE).edit()
                        .putInt("version", VERSION).putLong("acceptedAt", System.currentTimeMillis()).commit()) return;
                dialog.dismiss();
                // Base protection is applied after consent is stored and before the caller's
                // callback runs.
                PolicyController.enforceBaseProtection(activity);
                accepted.run();
            });
        });
        dialog.show();
    }
    private PrivacyConsent() {}
}
