/*
 * Shows a plain setup screen once the device has been provisioned as owner. It takes an enrollment
 * token from the provisioning intent's admin extras or from a scanned QR code, stores it through
 * ProvisioningLink.prepare, then calls link to enroll with the panel. The busy flag is set in link
 * and cleared in its callback, which keeps a second enrollment or a scan from starting while one
 * is in flight. On success the retry button becomes a finish button that returns RESULT_OK.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;

public final class ProvisioningActivity extends Activity {
  private TextView status;
  private Button retry;
  private boolean busy;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(32, 48, 32, 32);
    TextView title = new TextView(this);
    title.setText("Configurar All Cordless");
    title.setTextSize(24f);
    layout.addView(title);
    status = new TextView(this);
    status.setTextSize(16f);
    layout.addView(status);
    retry = new Button(this);
    retry.setText("Tentar novamente");
    retry.setOnClickListener(view -> link());
    layout.addView(retry);
    Button rescan = new Button(this);
    rescan.setText("Ler novo QR de instalação");
    layout.addView(rescan);
    rescan.setOnClickListener(view -> {
      if (busy) return;
      GmsBarcodeScanning.getClient(this).startScan()
        .addOnSuccessListener(barcode -> {
          try {
            String raw = barcode.getRawValue();
            // A null value or one over 8000 characters is rejected before parsing; this throw
            // lands in the catch below, so every bad QR shows the same message.
            if (raw == null || raw.length() > 8000) throw new IllegalArgumentException();
            // The QR JSON must hold the admin extras bundle as an object containing the token
            // string; a missing key throws a JSONException.
            String token = new JSONObject(raw)
              .getJSONObject(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
              .getString("miririo.enrollmentToken");
            ProvisioningLink.prepare(this, token);
            link();
          } catch (Exception error) {
            status.setText("QR inválido. Use Instalar por QR no painel.");
          }
        })
        .addOnFailureListener(error -> status.setText("Não foi possível abrir o leitor. Verifique a internet."));
    });
    setContentView(layout);
    // Without device-owner status link can only fail, so retry is disabled; rescan stays
    // clickable, but its link call would still report the failure.
    if (!PolicyController.isDeviceOwner(this)) {
      status.setText("O Android não concedeu o gerenciamento do aparelho.");
      retry.setEnabled(false);
      return;
    }
    try {
      PersistableBundle extras = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
      // A missing token key becomes the empty string, which prepare rejects unless the device is
      // already linked; with no extras at all, link uses whatever pending entry is already stored.
      if (extras != null) ProvisioningLink.prepare(this, extras.getString("miririo.enrollmentToken", ""));
      link();
    } catch (Exception error) {
      status.setText("QR de instalação inválido. Gere outro no painel.");
      retry.setEnabled(false);
    }
  }

  private void link() {
    // Consent is checked before busy is set, so asking for consent never leaves the screen locked;
    // link itself is passed as the follow-up.
    if (!PrivacyConsent.granted(this)) {
      PrivacyConsent.request(this, this::link);
      return;
    }
    if (busy) return;
    busy = true;
    retry.setEnabled(false);
    status.setText("Vinculando este aparelho ao seu painel…");
    // The callback may arrive off the UI thread, so UI work is posted here; it is dropped if the
    // activity is finishing, and busy then stays true.
    ProvisioningLink.link(this, (success, message) -> runOnUiThread(() -> {
      if (isFinishing() || isDestroyed()) return;
      busy = false;
      status.setText(message);
      retry.setEnabled(true);
      if (success) {
        retry.setText("Concluir");
        // Replaces the retry listener, so a later tap finishes the activity instead of linking
        // again.
        retry.setOnClickListener(view -> {
          setResult(RESULT_OK);
          finish();
        });
      }
    }));
  }
}
