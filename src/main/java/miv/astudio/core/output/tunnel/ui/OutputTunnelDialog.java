/*
 * Builds the bitrate-control dialog by editing a copy of the service's OutputTunnelCfg, so the
 * stored settings change only when Save is pressed. build() takes the service from the dialog
 * params, finds its video stream config and, when it is a linked config, resolves it through the
 * task streams manager to its source encoder config. Controls are added only when that encoder
 * config is the stream's own config; otherwise a notice is shown instead. Each switch and seek bar
 * writes into the copy and calls updateState(), and Save copies the edits into the original under
 * the Config.apply() lock before restarting the service.
 */
package miv.astudio.core.output.tunnel.ui;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import miv.astudio.R;
import miv.astudio.base.A;
import miv.astudio.base.Modules;
import miv.astudio.common.Utils;
import miv.astudio.common.calls.CallInt;
import miv.astudio.core.encoders.video.VideoEncoderCfg;
import miv.astudio.core.output.tunnel.OutputTunnelCfg;
import miv.astudio.core.service.Service;
import miv.astudio.core.streams.misc.StreamCfg;
import miv.astudio.core.streams.misc.StreamLinkedCfg;
import miv.astudio.core.task.TaskStreamsManager;
import miv.astudio.modules.Core;
import miv.astudio.modules.config.Config;
import miv.astudio.ui.dialogs.impl.DialogFragmentEx;
import miv.astudio.ui.dialogs.impl.DialogTools;

public class OutputTunnelDialog extends DialogFragmentEx {
//------------------------------------------------------------------------------------------------
/** Позволяющее изменить значение bitrate. Layout. */
private LinearLayout linearLayoutReduceBitrate;
//------------------------------------------------------------------------------------------------
/** Позволяющее изменить значение fps. Layout. */
private LinearLayout linearLayoutReduceFps;
//------------------------------------------------------------------------------------------------
/** Тонкие настройки. Layout. */
private LinearLayout linearLayoutStartReduce;
//------------------------------------------------------------------------------------------------
/** Служба. */
private Service service;
//------------------------------------------------------------------------------------------------
/** Исходные параметры выхода. */
private OutputTunnelCfg outputTunnelCfg;
//------------------------------------------------------------------------------------------------
/** Копия изменяемых параметров. */
private OutputTunnelCfg outputTunnelCfgEdit;
//------------------------------------------------------------------------------------------------
/** Текст о шаге уменьшения. */
private TextView reductionTextView;
//------------------------------------------------------------------------------------------------
/** Текст о шаге восстановления. */
private TextView recoveryTextView;
//------------------------------------------------------------------------------------------------
/** Обновляет состояние кнопки сохранения и тонких настроек. */
private void updateState() {
    // Есть ли различие изменённых параметров с исходным?
    buildSave(outputTunnelCfgEdit.equals(outputTunnelCfg));
    // Если layout тонких настроек определён, то покажем тонкие изменения.
    if (linearLayoutStartReduce != null) {
        // The null check is needed for two reasons: the layout is never created in the branch
        // without an owned encoder, and during build() the bitrate and fps callbacks run
        // updateState() before this layout is added. The fine-tuning block is visible while at
        // least one kind of reduction is enabled.
        DialogTools.setShow(linearLayoutStartReduce,
                outputTunnelCfgEdit.isEnableReduceBitrate() || outputTunnelCfgEdit.isEnableReduceFramerate());
    }
} // end of updateState
//------------------------------------------------------------------------------------------------
/**
 * Главная функция построения диалог. Параметры строятся здесь.
 */
@Override
public void build() {
    //---------------------------------------------------------------------------------------------
    // Восстановим ссылку.
    service = (Service) getParams().get();
    //---------------------------------------------------------------------------------------------
    // Получим параметры объекта.
    outputTunnelCfg = (OutputTunnelCfg) service.getServiceCfg().getOutputCfg();
    //---------------------------------------------------------------------------------------------
    // Получаем ссылку на Manager для определения video bitrate.
    TaskStreamsManager tasksManager = Modules.getModule(Core.class).
            getTasksManager().getShowTask().getTaskStreamsManager();
    // The stream config looked up here supplies the default bitrate and fps shown in the labels,
    // and it decides which set of controls is built.
    StreamCfg streamCfg = service.getServiceCfg().findStreamCfgByMimePref("video/");
    VideoEncoderCfg streamEncoderCfg = null;
    // A linked config is swapped for the config it links to, so streamEncoderCfg differs from
    // streamCfg and the later identity check falls through to the "no owned encoders" text.
    if (streamCfg instanceof StreamLinkedCfg) {
        streamEncoderCfg = (VideoEncoderCfg) tasksManager.getSourceStreamLinkedCfg(streamCfg);
    } else
        streamEncoderCfg = (VideoEncoderCfg) streamCfg;
    // This stays 0 when no encoder config is found, but that case never reaches the bitrate label
    // because the control branch requires a non-null encoder config.
    int videoStreamDefaultBitrate = 0;
    if (streamEncoderCfg != null)
        videoStreamDefaultBitrate = streamEncoderCfg.getDefBitrate();
    //---------------------------------------------------------------------------------------------
    // Построим диалог исследуя наличие видео потока.
    outputTunnelCfgEdit = outputTunnelCfg.dup();
    //---------------------------------------------------------------------------------------------
    if (streamEncoderCfg != null && streamEncoderCfg == streamCfg) {
        // Переключатель разрешения на уменьшение bitrate.
        addSwitch(R.string.reduce_bitrate, outputTunnelCfgEdit.isEnableReduceBitrate(),
                (value) -> {
                    // Only the edited copy changes here; the limit layout's visibility follows the
                    // switch, and the original settings stay untouched until Save.
                    outputTunnelCfgEdit.setEnableReduceBitrate(value);
                    DialogTools.setShow(linearLayoutReduceBitrate, value);
                    updateState();
                });
        //------------------------------------------------------------------------------------------
        // LinearLayout для ограничений bitrate.
        linearLayoutReduceBitrate = addLinearLayoutV();
        // Установим начальную видимость.
        DialogTools.setShow(linearLayoutReduceBitrate, outputTunnelCfgEdit.isEnableReduceBitrate());
        // Информационная строка о минимальном bitrate.
        TextView textViewReductionBitrate = addSmallTextView("");
        textViewReductionBitrate.setGravity(Gravity.END);
        // Построим событие.
        int finalVideoStreamDefaultBitrate = videoStreamDefaultBitrate;
        // The seek bar range 0..94 maps to 5..99 percent by adding 5. For example, progress 15
        // gives 20%, and a default bitrate of 2000000 gives 2000000 * 20 / 100 = 400000 for the
        // label. The long cast keeps the product from overflowing int, since 30000000 * 99 already
        // exceeds the int range.
        CallInt onRedBitrate = (value) -> {
            value += 5;
            outputTunnelCfgEdit.setMinBitratePercent(value);
            textViewReductionBitrate.setText(A.s(R.string.minimum_bitrate) + ": " +
                    outputTunnelCfgEdit.getMinBitratePercent() + "% (" +
                    Utils.getBandwidthStr((long) finalVideoStreamDefaultBitrate * value / 100) + ")");
            updateState();
        };
        // Построим Seekbar. Минимальное значение bitrate.
        addSeekBar(0, 94, onRedBitrate).
                setProgress(outputTunnelCfgEdit.getMinBitratePercent() - 5);
        // The callback is called directly with the same progress, so the label text and save state
        // are filled in at build time. The -5 here and the +5 inside the callback cancel out, so
        // the stored minimum comes back unchanged: 20 becomes progress 15, which becomes 20 again.
        onRedBitrate.back(outputTunnelCfgEdit.getMinBitratePercent() - 5);
        //------------------------------------------------------------------------------------------
        setParent();
        //------------------------------------------------------------------------------------------
        // Переключатель разрешения на уменьшение fps.
        addSwitch(R.string.reduce_fps, outputTunnelCfgEdit.isEnableReduceFramerate(),
                (value) -> {
                    // This mirrors the bitrate switch: the fps limit layout is shown or hidden,
                    // and only the copy is changed.
                    outputTunnelCfgEdit.setEnableReduceFramerate(value);
                    DialogTools.setShow(linearLayoutReduceFps, value);
                    updateState();
                });
        //------------------------------------------------------------------------------------------
        linearLayoutReduceFps = addLinearLayoutV();
        DialogTools.setShow(linearLayoutReduceFps, outputTunnelCfgEdit.isEnableReduceFramerate());
        // Информационная строка о минимальном FPS.
        TextView textViewReductionFps = addSmallTextView("");
        textViewReductionFps.setGravity(Gravity.END);
        // Запомним видео поток.
        VideoEncoderCfg finalVideoCfg = streamEncoderCfg;
        // Построим событие.
        CallInt onRedFps = (value) -> {
            // The same +5 offset gives a 5..99 percent range. The fps label uses floating
            // division, so 30 fps at 20% shows 6.0 fps.
            value += 5;
            outputTunnelCfgEdit.setMinFrameratePercent(value);
            textViewReductionFps.setText(A.s(R.string.minimum_fps) + ": " +
                    outputTunnelCfgEdit.getMinFrameratePercent() + "% (" +
                    finalVideoCfg.getFps() * value / 100.0 + " fps)");
            updateState();
        };
        // Построим Seekbar. Минимальное значение fps.
        addSeekBar(0, 94, onRedFps).setProgress(outputTunnelCfgEdit.getMinFrameratePercent() - 5);
        // Calling the callback directly fills the fps label at build time, using the same progress
        // round trip as the bitrate slider.
        onRedFps.back(outputTunnelCfgEdit.getMinFrameratePercent() - 5);
        //------------------------------------------------------------------------------------------
        setParent();
        //------------------------------------------------------------------------------------------
        linearLayoutStartReduce = addLinearLayoutV();
        //------------------------------------------------------------------------------------------
        addSpace();
        //------------------------------------------------------------------------------------------
        // Шкала кубическая: положение ползунка p даёт шаг p^3 / 1000 + STEP_MIN.
        int max = (int) (Math.pow(OutputTunnelCfg.STEP_MAX - OutputTunnelCfg.STEP_MIN, 1.0 / 3));
        // The slider upper limit is the cube root of STEP_MAX - STEP_MIN times 10. The cube root
        // of 179950 is about 56.46, which truncates to 56, giving a maximum of 560. That maximum
        // maps to 560^3 / 1000 + 50 = 175666 ms, just under STEP_MAX.
        max *= 10;
        reductionTextView = addTextView("");
        // The progress is cubed in int arithmetic, which still fits at 560 (175616000). For
        // example, progress 100 gives 1000000 / 1000 + 50 = 1050 ms.
        CallInt onPer = (value) -> {
            value = value * value * value / 1000 + OutputTunnelCfg.STEP_MIN;
            outputTunnelCfgEdit.setReductionStepMs(value);
            setReductionStep();
            updateState();
        };
        // Доводим до разумных пределов.
        addSeekBar(0, max, onPer).setProgress((int) (Math.pow(outputTunnelCfgEdit.getReductionStepMs() - OutputTunnelCfg.STEP_MIN, 1.0 / 3) * 10));
        // The label is filled from the stored value, not from the slider. The inverse mapping
        // truncates, so a step of 500 gives progress 76, which maps back to 488 ms if the slider
        // callback runs.
        setReductionStep();
        //------------------------------------------------------------------------------------------
        recoveryTextView = addTextView("");
        // The recovery step uses the same cubic scale and range as the reduction step. A stored
        // 2000 ms gives progress 124, which maps back to 1956 ms.
        addSeekBar(0, max, (value) -> {
            value = value * value * value / 1000 + OutputTunnelCfg.STEP_MIN;
            outputTunnelCfgEdit.setRecoveryStepMs(value);
            setRecoveryStep();
            updateState();
        }).setProgress((int) (Math.pow(outputTunnelCfgEdit.getRecoveryStepMs() - OutputTunnelCfg.STEP_MIN, 1.0 / 3) * 10));
        setRecoveryStep();
        //------------------------------------------------------------------------------------------
    } else {
        // Добавляем надпись о том, что у нас нет кодировщика.
        addSpace();
        // This text is shown instead of every control when the video stream has no encoder config
        // of its own.
        addTextView(R.string.no_owned_encoders).setGravity(Gravity.CENTER);
        addSpace();
    } // end of if
      //---------------------------------------------------------------------------------------------
      // тайтл, кнопки Назад, Сохранить
    setTitle(R.string.bitrate_control);
    setNegative(R.string.back);
    // Save writes and restarts the service only when the copy differs from the original. When
    // nothing changed it just closes the dialog through dismissAll().
    setPositive(R.string.save).setCallback(() -> {
        if (!outputTunnelCfgEdit.equals(outputTunnelCfg))
            // Нужно изменить параметры.
            save();
        else
            // Просто закроем окно.
            dismissAll();
    });
    //---------------------------------------------------------------------------------------------
    updateState();
} // end of build
//------------------------------------------------------------------------------------------------
/** Задаёт значение шага уменьшения параметров передачи. */
private void setReductionStep() {
    // The step is stored in milliseconds and formatted for display by Utils.getTimeIntervalStrMs.
    reductionTextView.setText(A.s(R.string.reduction_step) + ": " +
            Utils.getTimeIntervalStrMs(outputTunnelCfgEdit.getReductionStepMs()));
}
//------------------------------------------------------------------------------------------------
/** Задаёт значение шага восстановления параметров передачи. */
private void setRecoveryStep() {
    recoveryTextView.setText(A.s(R.string.recovery_step) + ": " +
            Utils.getTimeIntervalStrMs(outputTunnelCfgEdit.getRecoveryStepMs()));
}
//------------------------------------------------------------------------------------------------
/** Сохраняет все параметры. */
private void save() {
    // The six fields are copied while holding the monitor of the object returned by
    // Config.apply(), so code synchronizing on that object sees either all old or all new values.
    // The service restart runs after the lock is released.
    synchronized (Config.apply()) {
        // Скопируем параметры.
        outputTunnelCfg.set(outputTunnelCfgEdit);
    } // end of synchronized
      //---------------------------------------------------------------------------------------------
      // Выполним рестарт работы службы.
    service.restart();
    //---------------------------------------------------------------------------------------------
} // end of save
//------------------------------------------------------------------------------------------------
}
