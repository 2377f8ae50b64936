/*
 * Walks through a pending survey from the "Pesquisas" menu. openSurveys signs in with the tours
 * marked seen, opens the menu and waits for one pending row. openFirst taps that row and keeps the
 * PesquisasDetailActivity in survey, which page, question, title, choose and next all read. page
 * finds the question on screen by matching its "question n of m" label, because the ViewPager also
 * holds neighbouring pages as children. The tests check branching between questions, required
 * answers, reasons asked by list or by text, going back, a failed and retried send, and the JSON
 * posted to survey_answers.
 */
package com.br.belreren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.br.belreren.main_app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Surveys, from the main screen's "Pesquisas" menu. */
public class SurveyJobsTest extends SignedInTestBase {

    /**
     * Set by openFirst, or directly by the load-failure test; the helpers below assume it is set.
     */
    private PesquisasDetailActivity survey;

    /** The page of the question on screen. */
    private View page() {
        ViewPager pager = survey.findViewById(R.id.pesquisas_DetailListView);
        // The label uses the 1-based current item and the page count, so with the pager on item 3
        // it names question 4 of that count.
        String label = survey.getString(R.string.pergunta_n_de_n, pager.getCurrentItem() + 1, pager.getAdapter().getCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (label.equals(((TextView) p.findViewById(R.id.pesquisa_progressoLabel)).getText().toString())) {
                return p;
            }
        }
        // No child carries the current label when the pager has not laid out that page yet.
        throw new AssertionError("no page " + label);
    }

    private int question() {
        // Question numbers are 1-based: pager item 0 is question 1.
        return ((ViewPager) survey.findViewById(R.id.pesquisas_DetailListView)).getCurrentItem() + 1;
    }

    private String title() {
        return ((TextView) page().findViewById(R.id.txtPergunta)).getText().toString();
    }

    private void choose(int row) {
        ListView l = page().findViewById(R.id.pesquisas_alternativas_ListView);
        l.measure(0, 0);
        // Measuring and laying out the list gives it row views, so the click below lands on a row
        // that exists.
        l.layout(0, 0, 1080, 1000);
        shadowOf(l).performItemClick(row);
    }

    private void next() {
        page().findViewById(R.id.pesquisa_avancar_Button).performClick();
        // Idling the main looper runs the page change before the next assertion reads the pager.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private PesquisasFragment openSurveys() {
        toursSeen("meu_veiculo2", "pesquisas");
        startSignedIn();
        PesquisasFragment list = openMenu("Pesquisas", PesquisasFragment.class);
        ListView rows = list.getView().findViewById(R.id.pesquisas_ListView);
        // One survey is pending for the seed client.
        waitFor("the pending survey", () -> rows.getAdapter().getCount() == 1);
        return list;
    }

    private void openFirst(PesquisasFragment list) {
        ListView rows = list.getView().findViewById(R.id.pesquisas_ListView);
        shadowOf(rows).performItemClick(0);
        survey = open(nextStarted(main));
        ViewPager pager = survey.findViewById(R.id.pesquisas_DetailListView);
        waitFor("the questions", () -> pager.getAdapter() != null && pager.getChildCount() > 0);
    }

    @Test
    public void answerThePendingSurveyAndItLeavesTheList() {
        PesquisasFragment list = openSurveys();
        ListView rows = list.getView().findViewById(R.id.pesquisas_ListView);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("1. REVISAO - Protocolo: 1", ((TextView) row.findViewById(R.id.pesquisas_PerguntaTextView)).getText().toString());
        assertEquals("Veículo: ABC1D23 - CIVIC EXL 2.0", ((TextView) row.findViewById(R.id.txtSubtitle)).getText().toString());
        assertEquals("Você possui 1 pesquisa para responder",
                ((TextView) list.getView().findViewById(R.id.txtPesquisasPendentes)).getText().toString());

        openFirst(list);
        assertEquals("1. Como avalia o atendimento?", title());
        // Row 1 is "Insatisfeito", sent as alternative 2.
        choose(1);
        next();
        // "Insatisfeito" asks for its reason from a list
        assertEquals(survey.getString(R.string.por_favor_informe_o_motivo), title());
        // Row 1 of the reason list is "Preço"; picking a reason moves on by itself, so question 2
        // follows with no next().
        choose(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, question());
        // Row 0 of question 2 is "Sim", alternative 3.
        choose(0);
        next();
        // "Sim" jumps over question 3
        assertEquals(4, question());
        ((NumberPicker) page().findViewById(R.id.numberPicker)).setValue(17);
        // The picker value 17 is sent below as 8.5.
        next();
        assertEquals(5, question());
        ((TextView) page().findViewById(R.id.txtResposta)).setText("Muito bom");
        next();
        // After the last question is sent, a thanks AlertDialog appears; its positive button
        // closes the survey.
        waitFor("the thanks", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the survey to close", survey::isFinishing);
        // The close marks the menu for a reload by storing "1" under FORCE_MENU_RELOAD.
        assertEquals("the menu's badge is reloaded", "1", Config.getPreferencesString(Util.FORCE_MENU_RELOAD, main));

        JsonObject sent = server.table("survey_answers").get(0);
        assertEquals(1, sent.get("idEvento").getAsInt());
        assertEquals(1, sent.get("idPesquisa").getAsInt());
        JsonArray answers = sent.getAsJsonArray("respostas");
        // Each answer names its question, the chosen alternative where there is one, the answer
        // text, and its reason or score.
        assertEquals("[{\"idPergunta\":1,\"idAlternativa\":2,\"resposta\":\"Insatisfeito\",\"motivo\":\"Preço\"},"
                + "{\"idPergunta\":2,\"idAlternativa\":3,\"resposta\":\"Sim\"},"
                + "{\"idPergunta\":4,\"resposta\":\"8.5\",\"nota\":\"8.5\"},"
                + "{\"idPergunta\":5,\"resposta\":\"Muito bom\"}]", answers.toString());

        // Resuming the main screen reloads the list, now without the answered survey.
        backToMain();
        waitFor("the empty list", () -> ((ListView) list.getView().findViewById(R.id.pesquisas_ListView)).getAdapter().getCount() == 0);
        assertEquals("Nenhuma pesquisa para responder",
                ((TextView) list.getView().findViewById(R.id.txtPesquisasPendentes)).getText().toString());
    }

    @Test
    public void requiredAnswersTextReasonsGoingBackAndUntickedChoices() {
        openFirst(openSurveys());
        next();
        // Question 1 is required, so next() with no choice stays on it.
        assertEquals("a required question waits for its answer", 1, question());
        choose(0);
        next();
        assertEquals(2, question());
        next();
        // Question 2 is also required.
        assertEquals(2, question());
        choose(0);
        next();
        assertEquals(4, question());
        page().findViewById(R.id.pesquisa_voltar_Button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // "Sim" jumped from 2 to 4, and going back returns to 2, not 3, so back follows the path
        // taken.
        assertEquals(2, question());
        choose(1);
        next();
        // "Não" asks for its reason as text
        assertEquals(survey.getString(R.string.por_favor_informe_o_motivo), title());
        TextView reason = page().findViewById(R.id.txtResposta);
        assertEquals(View.VISIBLE, reason.getVisibility());
        reason.setText("Atrasou dois dias");
        next();
        assertEquals(3, question());
        // After row 0 is tapped twice and then row 1, only alternative 6, "Lavagem", is sent for
        // question 3.
        choose(0);
        choose(0);
        choose(1);
        next();
        assertEquals(4, question());
        // Question 4 can be left untouched; its picker is sent as 0.0.
        next();
        // the answers cannot reach the server, and she is told so
        Config.setUrlServidor("http://127.0.0.1:1/");
        // next() on the last question sends the answers; with the server unreachable, an "Erro: "
        // toast follows and nothing is stored.
        next();
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erro: "));
        Config.setUrlServidor(server.url());
        // The retry reaches the server; question 5, left blank, is sent with only its id.
        next();
        waitFor("the answers sent", () -> server.table("survey_answers").size() == 1);
        assertEquals("[{\"idPergunta\":1,\"idAlternativa\":1,\"resposta\":\"Satisfeito\"},"
                + "{\"idPergunta\":2,\"idAlternativa\":4,\"resposta\":\"Não\",\"motivo\":\"Atrasou dois dias\"},"
                + "{\"idPergunta\":3,\"idAlternativa\":6,\"resposta\":\"Lavagem\"},"
                + "{\"idPergunta\":4,\"resposta\":\"0.0\",\"nota\":\"0.0\"},"
                + "{\"idPergunta\":5}]",
                server.table("survey_answers").get(0).getAsJsonArray("respostas").toString());
    }

    @Test
    public void surveysThatCannotBeLoadedAreReported() {
        PesquisasFragment list = openSurveys();
        // The survey is opened with the server unreachable, so both the detail screen and the list
        // reload that follows fail.
        Config.setUrlServidor("http://127.0.0.1:1/");
        shadowOf((ListView) list.getView().findViewById(R.id.pesquisas_ListView)).performItemClick(0);
        survey = open(nextStarted(main));
        waitFor("the survey's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erro: "));
        // Resetting the toasts makes the next wait see only the error from the list's reload.
        ShadowToast.reset();
        backToMain();
        waitFor("the list's error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Erro: "));
        // Restoring the URL lets later tests reach the test server.
        Config.setUrlServidor(server.url());
    }
}
