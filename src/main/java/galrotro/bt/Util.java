/*
 * Static and instance helpers used across the app: alert and toast dialogs, lookup of string
 * resources by name, big-endian conversion between int and bytes, RPM scaling by a shared
 * multiplier, the app version text, and a decimal rendering of byte arrays for traffic logs. The
 * byte helpers build on one another. int8ToOneByte and oneByteToInt8 go through the 4-byte
 * converters, and byteParaStringInt uses oneByteToInt8 so each logged byte shows as 0..255.
 */
package galrotro.bt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.text.DecimalFormat;

import galrotro.bt.exceptions.RecursoInvalidoException;

public class Util {

    /*****************************************************************************/
    /********************************** MENSAGEM *********************************/
    /*****************************************************************************/
    /**
     * Cria uma tela de diálogo com dois botões: Ciente e Cancelar
     */
    public static void msgDialogConfirmacaoCiencia(Context contexto, String titulo, String msg, DialogInterface.OnClickListener listenerBtnOk, DialogInterface.OnClickListener listenerBtnCancelar) {

        new AlertDialog.Builder(contexto)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(titulo)
                .setMessage(msg)
                .setPositiveButton(R.string.btnCiente, listenerBtnOk)
                .setNegativeButton(R.string.btnCancelar, listenerBtnCancelar)
                .show();
    }

    /**
     * Obtém strings do strings.xml
     *
     * @param nomeRecurso
     */
    public String getRecursoString(String nomeRecurso, Context contexto) throws RecursoInvalidoException {

        // getIdentifier returns 0 when no string resource has that name, so only a positive id is
        // read. Otherwise RecursoInvalidoException is thrown.
        int id = contexto.getResources().getIdentifier(nomeRecurso, "string", contexto.getPackageName());
        if (id > 0) {
            return contexto.getString(id);
        } else {
            throw new RecursoInvalidoException(contexto.getString(R.string.erroObterRecurso));
        }
    }


    /**
     * Big-endian: b[0] holds the highest byte. Example: 258 gives shifts 24, 16, 8, 0, which
     * produce {0, 0, 1, 2}.
     */
    public static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((value >> offset) & 0xFF);
        }
        return b;
    }

    /**
     * Converte um array de bytes para Int.
     * @param b o array de bytes
     * @return o valor em Inteiro do conjunto de bytes recebidos
     */
        public static int byteArrayToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = (4 - 1 - i) * 8;
            // Masking with 0xFF makes each byte unsigned before the shift, so a negative byte does
            // not smear ones into the higher bits. Only b[0..3] are read, so the array needs at
            // least four elements. Example: {0, 0, 1, 2} gives 256 + 2 = 258.
            value += (b[i] & 0x000000FF) << shift;
        }
        return value;
    }

    public static byte int8ToOneByte(int valor) {
        byte[] buf = Util.intToByteArray( valor);
        // Keeps only the lowest 8 bits, so values wrap modulo 256. For example, 300 becomes 44,
        // and 255 becomes the signed byte -1.
        return buf[3];
    }

    public static int oneByteToInt8(byte valor) {
        // Putting the byte in the lowest slot with zeros above yields its unsigned value, 0..255.
        // For example, byte -1 gives 255.
        byte[] tempArr = {0,0,0,valor};
        return Util.byteArrayToInt(tempArr);
    }

    public static String formatarDecimal(float valor) {
        // Groups thousands and keeps at most two decimals. The separators follow the default
        // locale.
        DecimalFormat formatar = new DecimalFormat("###,###,###.##");
        return formatar.format(valor);
    }

    /**
     * Cria uma tela de Diálogo
     *
     * @param msg Mensagem
     */
    public void msgDialogAlerta(Context contexto, String titulo, String msg) {
        new AlertDialog.Builder(contexto)
                .setTitle(titulo)
                .setMessage(msg)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The empty listener leaves the neutral button just closing the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Mostra uma mensagem com Toast
     *
     * @param msg MSG
     */
    public void msgToast(Context contexto, CharSequence msg, int timeOut) {
        // timeOut is passed through as the Toast duration.
        Toast toast = Toast.makeText(contexto, msg, timeOut);
        toast.show();
    }

    /*****************************************************************************
     *************************************** FIM *********************************
     *****************************************************************************/


    public static int intToEscalaMenorRpm(int valor) {
        // Integer division truncates. For example, 1000 / 60 = 16, and escalaMenorToInt(16)
        // returns 960, so a round trip can lose up to 59.
        return valor / Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
    }

    public int escalaMenorToInt(int valor) {
        return valor * Globais.CDI_RPM_MULTIPLICADOR_ESCALA_MENOR;
    }

    public static String versaoApp(Context contexto, Boolean versaoCompleta) {
        String s = "";
        PackageInfo pInfo;
        try {
            pInfo = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);
            // With versaoCompleta set this gives versionName-versionCode, otherwise only
            // versionName. If the package lookup fails, the empty string is returned.
            s = (versaoCompleta) ? (pInfo.versionName + "-" + pInfo.versionCode) : (pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }

    public static String byteParaStringInt(byte[] data){
        String strData = "";
        for (int i = 0; i < data.length; i++) {
            int valorConvertido = Util.oneByteToInt8(data[i]);
            // The first value is written without a separator. For example, {1, -1} gives "1, 255",
            // and an empty array gives "".
            if(strData.equals("")){
                strData = "" + valorConvertido;
            }else{
                strData += ", " + valorConvertido;
            }
        }
        return strData;
    }

}
