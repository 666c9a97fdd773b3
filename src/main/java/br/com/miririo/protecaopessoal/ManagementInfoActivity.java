/*
 * Shows a management dialog with no other screen. Its text and buttons depend on whether the app
 * is device owner. Only an owner sees the extra option that opens factory-reset instructions in a
 * second dialog. Every button and cancel path finishes the activity, so no empty window stays
 * behind. "Abrir Ferramentas" opens MainActivity with the "management_settings" extra set.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public final class ManagementInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, so the dialog does not change if owner status changes while it is
        // open.
        boolean owner = PolicyController.isDeviceOwner(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Gerenciamento Protecta Sul")
                .setMessage(owner
                ? "Para conservar seus arquivos, abra Ferramentas e escolha Remover vínculo, se o painel estiver conectado. Você também pode restaurar as proteções locais. O aparelho continuará gerenciado.\n\nPara encerrar o gerenciamento, consulte as instruções de restauração de fábrica."
                : "A Protecta Sul não administra este aparelho como proprietária do dispositivo.")
                .setPositiveButton("Abrir Ferramentas", (dialog, which) -> {
                    startActivity(new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("management_settings", true));
                    finish();
                })
                .setNegativeButton("Fechar", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish());
        if (owner) {
            // Choosing this button opens the second dialog. The first dialog's cancel listener
            // calls finish only on cancel, not on a button choice.
            builder.setNeutralButton("Restauração de fábrica",
                    (dialog, which) -> showResetInstructions());
        }
        builder.show();
    }

    private void showResetInstructions() {
        new AlertDialog.Builder(this)
                .setTitle("Encerrar o gerenciamento")
                .setMessage("Restaurar o aparelho de fábrica apaga os aplicativos, as contas e os arquivos locais. Faça uma cópia dos dados que quer guardar e confira se consegue acessar a conta Google usada neste aparelho.\n\nAntes de remover o vínculo, desative o Modo perdido e volte ao modo Casa se essas proteções estiverem ativas. Em Ferramentas, escolha Restaurar proteções para liberar a restauração pelo Android. Se quiser excluir os dados do aparelho no painel, remova o vínculo em seguida.\n\nNas Configurações do Android, procure “restaurar dados de fábrica” ou “apagar todos os dados”. O Android pedirá a confirmação.")
                .setPositiveButton("Abrir Configurações", (dialog, which) -> {
                    // Opens the main Android Settings screen rather than a specific reset page,
                    // and then finishes.
                    startActivity(new Intent(Settings.ACTION_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                })
                .setNegativeButton("Cancelar", (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
