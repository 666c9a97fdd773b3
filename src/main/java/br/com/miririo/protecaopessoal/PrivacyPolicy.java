/*
 * Shows a fixed privacy policy text in a modal dialog with three buttons: one closes it, one
 * drafts a data request email, and one opens the public policy page in a browser. Each call to
 * show builds a new text view, wraps it in a scroll view, builds an AlertDialog around it, sets a
 * listener that caps the scroll area's height, and then shows the dialog. Nothing is kept between
 * calls. If no installed app can handle the email or browser intent, a long toast gives the same
 * destination as text instead of letting the exception escape.
 */
package br.com.miririo.protecaopessoal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Holds only static members and has a private constructor, so it is used as a helper with no
 * instances.
 */
final class PrivacyPolicy {
    /**
     * Package-visible, so other code in this package can read it, but in this file only show
     * displays it.
     */
    static final String TEXT =
            "Política de privacidade — Nova Guarda Proteção\r\n" +
            "Atualização: 15/09/2026\r\n\r\n" +
            "Responsável e alcance\r\n" +
            "Nova Guarda — contato@novaguarda.example. Esta política descreve o Nova Guarda Proteção, " +
            "aplicativo de proteção pessoal e seu painel web. O app é destinado ao proprietário que " +
            "gerencia seu próprio celular. O gerenciamento remoto depende da autorização apresentada " +
            "no aparelho. A disponibilização do aplicativo e desta política não significa aprovação " +
            "pelo Google Play ou garantia de provisionamento por QR Code.\r\n\r\n" +
            "Dados e finalidades\r\n" +
            "Tratamos o identificador Android do aparelho, fabricante, modelo, versões do sistema e " +
            "app, identificador de entrega de notificações, estado de conexões e proteções, inventário " +
            "com nomes, pacotes e ícones de aplicativos e resultados de comandos. Esses dados permitem " +
            "vincular o aparelho, mostrar seu estado e executar as ações do proprietário. O inventário " +
            "não inclui o conteúdo interno dos aplicativos. O painel trata e-mail e identificadores de " +
            "autenticação, sessões, chaves públicas de acesso e registros de segurança, como horário, " +
            "endereço IP e informações do navegador. O PIN autoriza comandos e é tratado de forma " +
            "protegida; não deve ser enviado ao suporte.\r\n\r\n" +
            "Localização e controles remotos\r\n" +
            "Durante o acompanhamento no modo perdido, coletamos coordenadas, precisão e horário " +
            "para mostrar a última posição no painel. Isso pode ocorrer em segundo plano e com o app " +
            "fechado. Uma notificação indica a localização ativa. Parar o acompanhamento interrompe " +
            "novos envios; desativar o modo perdido encerra essa função. A última posição aceita pode " +
            "permanecer armazenada até ser substituída ou excluída com os dados do aparelho. O " +
            "proprietário também pode bloquear a tela, tocar e vibrar, alterar proteções e selecionar " +
            "aplicativos a ocultar. Ocultar pode impedir o uso e funcionamento de um aplicativo.\r\n\r\n" +
            "Integrações opcionais de voz\n" +
            "Ao vincular Google Home ou Alexa, o serviço escolhido recebe identificadores e " +
            "informações necessárias aos controles autorizados. O Google pode receber nomes dos " +
            "aplicativos elegíveis, cenas e informações de estado para descoberta e execução. Na " +
            "Alexa, o nome de aplicativo informado no comando passa pela Amazon e pelo serviço " +
            "Nova Guarda; não enviamos o inventário completo para a Alexa. A localização do modo " +
            "perdido não é compartilhada por essas integrações.\nQuando você fala ou digita o PIN em " +
            "um assistente, ele passa pelo fornecedor do assistente e pela infraestrutura Nova " +
            "Guarda para validação no aparelho. As falas podem permanecer no histórico do Google " +
            "ou da Amazon conforme suas configurações nesses serviços. O aplicativo Android não " +
            "grava áudio nem solicita permissão de microfone. O processamento de voz é realizado pelo assistente escolhido. Para parar novos comandos, desvincule o serviço " +
            "no Google Home ou na Alexa. A exclusão do histórico de voz deve ser feita nas " +
            "configurações do respectivo fornecedor. O uso de voz não é necessário para os " +
            "controles locais do app.\n\n" +
            "Autorização e escolhas\r\n" +
            "O vínculo e o envio de dados de gerenciamento dependem de autorização afirmativa no " +
            "celular. É possível recusar. A conta do painel e o PIN devem ficar sob controle do " +
            "proprietário. Não use o produto para gerenciar ou monitorar terceiros sem autorização. " +
            "A concessão de Device Owner pelo Android é distinta da autorização para coleta e uso de dados.\r\n\r\n" +
            "Compartilhamento e serviços\r\n" +
            "Usamos Google/Firebase para autenticação, armazenamento e entrega de comandos; Vercel " +
            "para hospedar o painel e as APIs; Resend para alertas de segurança quando configurado; " +
            "e Amazon/AWS para a integração opcional com Alexa. Os alertas podem incluir IP, " +
            "navegador, horário e método de acesso, e são enviados ao destinatário de segurança " +
            "configurado pela administração do painel. Ao abrir mapas ou rotas, as coordenadas são " +
            "compartilhadas com OpenStreetMap ou Google Maps conforme a opção escolhida. Esses " +
            "fornecedores podem tratar dados em outros países. Dados também poderão ser fornecidos " +
            "para atender obrigação legal ou ordem válida, limitados ao necessário. O produto não " +
            "utiliza os dados de gerenciamento para publicidade nem oferece sua venda.\r\n\r\n" +
            "Segurança\r\n" +
            "Utilizamos HTTPS na comunicação, proteção das credenciais de vínculo no aparelho e " +
            "autenticação no painel. A desativação do Modo Rua e os comandos de ocultar ou mostrar " +
            "aplicativos exigem confirmação com o PIN do app. A ativação do Modo Rua pode ocorrer " +
            "sem digitar o PIN após autenticação do comando. Outros controles seguem a autorização " +
            "indicada no fluxo. Essas medidas reduzem riscos, mas não garantem proteção absoluta. " +
            "Não compartilhe conta, senha, PIN ou QR Code. Informe problemas de segurança a " +
            "contato@novaguarda.example.\r\n\r\n" +
            "Retenção\r\n" +
            "Os dados de cadastro do aparelho, inventário e gerenciamento permanecem enquanto o " +
            "vínculo existir, até substituição por uma atualização ou solicitação de exclusão. A conta " +
            "de acesso permanece até sua exclusão. Desativar o modo perdido não apaga " +
            "automaticamente todos os registros. Registros técnicos, alertas por e-mail e dados de " +
            "segurança não são todos eliminados pela operação Remover vínculo; são considerados no " +
            "atendimento de pedidos de exclusão. Se algum dado precisar ser conservado por obrigação " +
            "legal, prevenção de fraude ou defesa de direitos, informaremos a categoria, o motivo e o " +
            "critério de duração aplicável na resposta ao pedido. Não prometemos que remover o " +
            "vínculo apague imediatamente todos os registros dos fornecedores.\r\n\r\n" +
            "Excluir dados ou conta\r\n" +
            "No app, use Configurações → Remover vínculo para interromper a comunicação e solicitar a " +
            "exclusão dos dados do aparelho no painel. A operação requer conexão e confirmação de " +
            "sucesso. Para excluir a conta e dados associados, ou pedir acesso e correção, envie e-mail " +
            "a contato@novaguarda.example com o assunto “Privacidade — Nova Guarda Proteção”. " +
            "Informe o e-mail da conta e se deseja excluir um aparelho, seus dados ou toda a conta. " +
            "Não envie senha, PIN, código de autenticação, QR Code ou documento de identidade no " +
            "primeiro contato. Verificaremos a titularidade por um canal associado à conta. Pedidos " +
            "de confirmação e acesso serão atendidos de forma simplificada imediatamente ou por " +
            "declaração completa em até 15 dias da solicitação. Para exclusão, adotamos prazo " +
            "operacional de até 30 dias, respeitados prazos legais menores, e informaremos eventuais " +
            "limitações. Se houver falha na exclusão pelo app, use o mesmo contato.\r\n\r\n" +
            "Efeito da exclusão no aparelho\r\n" +
            "Excluir os dados ou remover o vínculo não remove automaticamente o Device Owner nem " +
            "desfaz proteções locais. A restauração de proteções é uma operação distinta no app. " +
            "Encerrar o gerenciamento pode exigir um procedimento do Android ou restauração do " +
            "aparelho, com perda de dados. Não restaure o celular sem fazer backup e compreender as consequências.\r\n\r\n" +
            "Atualizações e contato\r\n" +
            "Atualizaremos esta página quando houver mudanças nas práticas descritas. Mudanças " +
            "relevantes de coleta e uso serão informadas no app e, quando necessário, dependerão de " +
            "nova autorização. Contato do responsável: Nova Guarda, contato@novaguarda.example. " +
            "Atualização: 15 de setembro de 2026.";

    /**
     * The private constructor prevents instantiation; there is no per-instance state to hold.
     */
    private PrivacyPolicy() {
    }

    /**
     * Precondition: activity must be non-null and able to host a dialog window. The dialog is
     * created and shown on the calling thread, and no reference to it is kept, so it lives only as
     * long as the activity's window.
     */
    static void show(Activity activity) {
        TextView text = new TextView(activity);
        text.setText(TEXT);
        // Without a unit argument, setTextSize reads the value as scaled pixels, so the text
        // follows the user's font size setting.
        text.setTextSize(16);
        // Converts 20 density-independent pixels to physical pixels. At density 2.0 this gives 40
        // px, and at 2.625 it gives 52.5, which the cast truncates to 52. The same value pads all
        // four sides.
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        // Making the text selectable lets the reader copy parts of the policy, such as the contact
        // address, out of the dialog.
        text.setTextIsSelectable(true);

        // The policy is far longer than a screen, so the text view goes inside a ScrollView. A
        // ScrollView accepts only one direct child, and the text view is it.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(text);

        // The positive button has a null listener, so it only dismisses the dialog. AlertDialog
        // also dismisses itself after the negative or neutral button handlers run. create builds
        // the dialog without showing it, which lets the show listener be attached first.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Privacidade e exclusão de dados")
                .setView(scrollView)
                .setPositiveButton("Fechar", null)
                .setNegativeButton("Excluir dados", (ignored, which) -> {
                    // startActivity throws ActivityNotFoundException when no installed app
                    // resolves the intent. Catching it keeps the button from crashing the activity
                    // on devices without an email client.
                    try {
                        // ACTION_SENDTO with a mailto URI matches only apps that handle that
                        // scheme, normally email clients. The recipient and a percent-encoded
                        // subject are both carried in the URI, so no extras are needed; %20 stands
                        // for each space in the subject.
                        activity.startActivity(new Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:contato@novaguarda.example?subject=Privacidade%20-%20Nova%20Guarda%20Protecao")));
                    } catch (ActivityNotFoundException notFound) {
                        // Used only when no email app exists. It shows the address as plain text
                        // and reminds the user not to send a password or PIN. LENGTH_LONG gives
                        // the reader more time to note the address.
                        Toast.makeText(activity,
                                "Envie seu pedido para contato@novaguarda.example. Não envie senha ou PIN.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNeutralButton("Página pública", (ignored, which) -> {
                    // Same guard as the email button: a device with no app for web links gets a
                    // toast instead of an uncaught exception.
                    try {
                        // ACTION_VIEW on an https URI is resolved by whatever app handles web
                        // links, usually a browser.
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://novaguarda-privacidade.example")));
                    } catch (ActivityNotFoundException notFound) {
                        // Tells the user to type the address into a browser manually when no app
                        // could open the link.
                        Toast.makeText(activity,
                                "Abra novaguarda-privacidade.example no navegador.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .create();
        // Limit the scrollable policy text to half of the screen height.
        dialog.setOnShowListener(ignored -> {
            // The height cap is applied in the show listener because the scroll view gets layout
            // params only after the dialog places it in its layout during showing. Before that,
            // getLayoutParams would return null.
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            // Uses integer division, so a 1920 px tall display gives 960 px and a 1921 px display
            // also gives 960. Without this cap, the long text could make the dialog fill the
            // screen and push the buttons to the edge.
            params.height = activity.getResources().getDisplayMetrics().heightPixels / 2;
            // The params must be set again for the changed height to take effect in the next
            // layout pass.
            scrollView.setLayoutParams(params);
        });
        // Showing the dialog triggers the listener above, so the height cap applies on every
        // display of this dialog.
        dialog.show();
    }
}
