/*
 * Builds the street-mode part of the main screen: a card showing home or street state with a
 * button that switches mode, and a card listing the stored YubiKeys with per-key actions. Mode
 * changes run StreetModeController.change on the given executor. Control then returns to the UI
 * thread to re-enable the button, show the result and call refresh. canRenderResult is checked
 * before acting on clicks and async results, so a screen no longer shown is not acted on.
 */
package br.com.miririo.protecaopessoal;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class StreetModePanel {
	static void add(
		MainActivity activity, LinearLayout content, ExecutorService executor,
		BooleanSupplier canRenderResult, Runnable refresh
	) {
		// Read once when the panel is built; labels and the button's action stay fixed to this
		// value until refresh rebuilds the panel.
		boolean active = StreetModeController.active(activity);
		LinearLayout street = card(activity);
		content.addView(street);
		LinearLayout top = new LinearLayout(activity);
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.addView(Ui.text(activity, active ? "Rua ativo" : "Casa ativo",
			18, Ui.TEXT, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		top.addView(Ui.text(activity, active ? "PROTEGIDO" : "EM CASA", 10, Ui.MUTED, true));
		street.addView(top);
		// The cached profile shows at once; the remote fetch replaces the text only if the screen
		// can still render and the activity is alive.
		String cached = StreetProfileStore.read(activity);
		TextView profileInfo = Ui.text(activity, cached.isEmpty()
			? "Conecte uma vez para salvar o perfil do painel"
			: describe(cached) + " · salvo no celular", 12, Ui.MUTED, false);
		add(activity, street, profileInfo, 6);
		RemoteDeviceManager.fetchStreetProfile(activity, (profile, message) -> {
			if (canRenderResult.getAsBoolean() && !activity.isDestroyed())
				profileInfo.setText(profile.isEmpty() ? "Perfil salvo no painel" : describe(profile));
		});
		Button streetButton = Ui.primaryButton(activity, active ? "Voltar para Casa" : "Ativar modo Rua");
		streetButton.setMinHeight(Ui.dp(activity, 46));
		add(activity, street, streetButton, 12);
		streetButton.setOnClickListener(clickedView -> {
			if (!canRenderResult.getAsBoolean()) return;
			// Stays disabled until perform finishes or the profile lookup fails, so a second
			// change can't start meanwhile.
			streetButton.setEnabled(false);
			// Returning home passes no profile; change restores from its own saved snapshot.
			if (active) perform(activity, executor, canRenderResult, refresh, streetButton, false, null);
			else RemoteDeviceManager.activationStreetProfile(activity, (profile, message) -> {
				if (!canRenderResult.getAsBoolean()) return;
				// An empty profile means none could be obtained, so activation is not attempted
				// and the button is re-enabled.
				if (profile.isEmpty()) {
					streetButton.setEnabled(true);
					Toast.makeText(activity, "Conecte à internet uma vez para salvar o perfil do painel.", Toast.LENGTH_LONG).show();
				} else perform(activity, executor, canRenderResult, refresh, streetButton, true, profile);
			});
		});
		LinearLayout keysCard = card(activity);
		add(activity, content, keysCard, 12);
		LinearLayout keysTop = new LinearLayout(activity);
		keysTop.setGravity(Gravity.CENTER_VERTICAL);
		keysTop.addView(Ui.text(activity, "YubiKeys", 16, Ui.TEXT, true),
			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button addKey = Ui.secondaryButton(activity, "+ Adicionar");
		addKey.setTextSize(12);
		addKey.setMinWidth(0);
		addKey.setMinimumWidth(0);
		addKey.setMinHeight(Ui.dp(activity, 44));
		keysTop.addView(addKey);
		keysCard.addView(keysTop);
		addKey.setOnClickListener(view -> { if (canRenderResult.getAsBoolean()) activity.startActivity(new Intent(activity, StreetKeyActivity.class).putExtra("enroll", true)); });
		try {
			JSONArray keys = StreetKeyStore.keys(activity);
			if (keys.length() == 0) add(activity, keysCard, Ui.text(activity, "Nenhuma chave cadastrada", 12, Ui.MUTED, false), 8);
			for (int index = 0; index < keys.length(); index++) {
				JSONObject key = keys.getJSONObject(index);
				// Only fido2 keys can be prepared for NFC; other types show as needing
				// re-enrollment.
				boolean fido = "fido2".equals(key.optString("type"));
				LinearLayout row = new LinearLayout(activity);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(0, Ui.dp(activity, 8), 0, 0);
				LinearLayout text = Ui.column(activity, 0);
				text.addView(Ui.text(activity, key.optString("name", "YubiKey"), 14, Ui.TEXT, true));
				text.addView(Ui.text(activity, !fido ? "Recadastro necessário" : key.optBoolean("nfcReady")
					? "NFC automático pronto" : "Preparar NFC automático", 11, Ui.MUTED, false));
				row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				Button actions = Ui.secondaryButton(activity, "⋮");
				actions.setTextSize(22);
				actions.setMinWidth(0);
				actions.setMinimumWidth(0);
				actions.setContentDescription("Opções de " + key.optString("name"));
				row.addView(actions, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
				keysCard.addView(row);
				actions.setOnClickListener(view -> {
					PopupMenu menu = new PopupMenu(activity, actions);
					// Item ids: 1 prepares NFC, 3 re-enrolls, and 2 removes; the final else
					// handles 2.
					if (fido) menu.getMenu().add(0, 1, 0, "Preparar NFC automático");
					else menu.getMenu().add(0, 3, 0, "Recadastrar chave");
					menu.getMenu().add(0, 2, 1, "Remover deste aparelho");
					menu.setOnMenuItemClickListener(item -> {
						if (!canRenderResult.getAsBoolean()) return false;
						if (item.getItemId() == 1) activity.startActivity(new Intent(activity, StreetKeyActivity.class).putExtra("route", true));
						else if (item.getItemId() == 3) activity.startActivity(new Intent(activity, StreetKeyActivity.class).putExtra("enroll", true));
						else new AlertDialog.Builder(activity).setTitle("Remover " + key.optString("name") + "?")
							.setMessage("Esta chave deixará de desativar o modo Rua neste aparelho.")
							.setNegativeButton("Cancelar", null)
							.setPositiveButton("Remover", (dialog, which) -> {
								if (!canRenderResult.getAsBoolean()) return;
								// Removal runs off the UI thread; on success refresh redraws the
								// list, and on failure a toast shows.
								executor.execute(() -> {
									try { StreetKeyStore.remove(activity, key.getString("id")); activity.runOnUiThread(refresh); }
									catch (Exception ignored) { activity.runOnUiThread(() -> Toast.makeText(activity,
										"Não foi possível remover a chave.", Toast.LENGTH_LONG).show()); }
								});
							}).show();
						return true;
					});
					menu.show();
				});
			}
		} catch (Exception ignored) { add(activity, keysCard, Ui.text(activity, "Não foi possível ler as chaves", 12, Ui.MUTED, false), 8); }
		add(activity, content, Ui.text(activity, "NFC: aproxime a chave preparada com a tela desbloqueada.\nWidget: um toque para ativar Rua.", 12, Ui.MUTED, false), 12);
	}
	private static LinearLayout card(MainActivity activity) {
		LinearLayout card = Ui.column(activity, 14);
		card.setBackground(Ui.rounded(Ui.SURFACE, Ui.BORDER, 12, activity));
		return card;
	}
	/**
	 * Adds a full-width child with the given top margin converted from dp.
	 */
	private static void add(MainActivity activity, LinearLayout parent, View child, int topDp) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = Ui.dp(activity, topDp);
		parent.addView(child, params);
	}
	/**
	 * Summarizes a profile by counts: 3 apps and 2 protections give "3 apps · 2 proteções ·
	 * painel". Unparseable text falls back to a generic label.
	 */
	private static String describe(String profileJson) {
		try {
			JSONObject profile = new JSONObject(profileJson);
			return profile.getJSONArray("apps").length() + " apps · "
				+ profile.getJSONArray("protections").length() + " proteções · painel";
		} catch (Exception ignored) { return "Perfil do painel"; }
	}
	private static void perform(
		MainActivity activity, ExecutorService executor,
		BooleanSupplier canRenderResult, Runnable refresh, Button button,
		boolean activate, String profile
	) {
		// change is synchronized and touches device policy, so it runs on the executor; both
		// notifications are sent whether or not it succeeded.
		executor.execute(() -> {
			PolicyController.PolicyResult result = StreetModeController.change(activity, activate, profile);
			RemoteDeviceManager.notifyLocalUi(activity);
			RemoteDeviceManager.stateChanged(activity);
			activity.runOnUiThread(() -> {
				// A destroyed activity skips the UI update. Otherwise the toast always shows, but
				// refresh runs only when the screen can still render.
				if (activity.isDestroyed()) return;
				button.setEnabled(true);
				Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
				if (canRenderResult.getAsBoolean()) refresh.run();
			});
		});
	}
}
