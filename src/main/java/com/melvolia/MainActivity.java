/*
 * Runs the app's single screen: it builds a two-tab accessible interface in code, shows a Camera2
 * preview on a TextureView, and saves, edits, shares and updates media. A main-thread loop runs
 * every 420 ms; it takes a preview frame, and a worker thread measures light, face position and
 * accelerometer tilt. The main thread then uses those shared fields to update the banner, the
 * voice or vibration guide and the automatic photo trigger. The camera moves through
 * openCameraOnTexture, createCamera2PreviewSession and releaseCamera, with the cameraOpening flag
 * ordering overlapping opens. Editor actions read videoFilesList and selectedVideoIndex, run
 * AccessibleVideoEditor or AccessiblePhotoEditor on new threads, and post results back through
 * mainHandler.
 */
package com.melvolia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Implements SurfaceTextureListener so the preview TextureView hands its surface to this activity.
 * It implements SensorEventListener for the accelerometer that onResume registers and onPause
 * unregisters.
 */
public class MainActivity extends Activity implements TextureView.SurfaceTextureListener, SensorEventListener {

    private TextureView textureView;
    /**
     * Holds the framing summary that updateFramingStatusBanner rewrites on each analysis pass, and
     * briefly the scene description text once describeSceneWithGemini finishes.
     */
    private TextView statusBannerTv;
    /**
     * Only one of the two tab containers is visible at a time; switchTab flips them and
     * isCameraTabActive records which one is shown.
     */
    private LinearLayout cameraTabContainer;
    private LinearLayout editorTabContainer;
    private Button tabCameraBtn;
    private Button tabEditorBtn;
    
    // Buttons Aba 1 (Câmera)
    private Button switchCameraBtn;
    private Button torchBtn;
    private Button nightBoostBtn;
    private Button speakDiagBtn;
    private Button guideModeBtn;
    private Button autoPhotoBtn;
    private Button autoEnhancePhotoBtn;
    /**
     * Starts enabled and is read on the capture worker thread in capturePhotoNow, so a toggle
     * takes effect from the next photo.
     */
    private boolean autoEnhanceOnCapture = true;
    private Button takePhotoBtn;
    private Button recordVideoBtn;
    private Button pauseVideoBtn;
    /**
     * Overlays the top of the preview; updateRecordingTimerUi rewrites it on each loop tick while
     * recording, and the stop paths leave a saved-video message in it.
     */
    private TextView recordTimerTv;
    private Button aiDescribeBtn;

    // Buttons Aba 2 (Editor)
    private VideoView editorVideoView;
    private TextView editorFileInfoTv;
    private TextView editorTrimInfoTv;
    private Button editorPlayPauseBtn;
    private Button editorVoiceoverBtn;

    // Motores Core do Android Pro
    private VoiceGuidePlayer voicePlayer;
    /**
     * Its recording and paused state is consulted by the surface-destroyed callback, the frame
     * grab rate, the vibration-mode tones, the auto-photo trigger and onPause.
     */
    private LiveVideoRecorder videoRecorder;
    private AccessibleVideoEditor videoEditor;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewRequestBuilder;
    /**
     * Created by startCameraBgThread and cleared by stopCameraBgThread; the camera state
     * callbacks, session callbacks and every repeating-request result arrive on this thread.
     */
    private HandlerThread cameraBgThread;
    private Handler cameraBgHandler;
    /**
     * Every UI change made from a worker or camera thread is posted through this handler, and it
     * also drives the repeating framing loop.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Estado da Câmera e Sensores
    private String currentCameraIdStr = null;
    /**
     * Only the first front-facing and first back-facing ids are kept; toggleFrontBackCamera needs
     * both to be non-null.
     */
    private String frontCameraIdStr = null;
    private String backCameraIdStr = null;
    /**
     * Set when the TextureView's surface appears and cleared when it is destroyed; the permission
     * result, onResume and the framing loop use it to reopen the camera.
     */
    private SurfaceTexture activeSurfaceTexture = null;
    /**
     * Replaced in openCameraOnTexture by the supported output size closest to 720x480, and used as
     * the SurfaceTexture buffer size for the session.
     */
    private Size previewSize = new Size(720, 480);
    private boolean isFrontCamera = true;
    private boolean isTorchOn = false;
    /**
     * True from the openCamera call until onOpened, onDisconnected, onError or releaseCamera
     * clears it; openCameraOnTexture returns early while it is set.
     */
    private boolean cameraOpening = false;

    /**
     * Guarded by frameLock; written on the main thread by onSurfaceTextureUpdated and
     * runFramingAnalysisStep, and read only as a copy through getSafePreviewFrame.
     */
    private Bitmap latestFrameBitmap = null;
    private final Object frameLock = new Object();
    /**
     * Throttles onSurfaceTextureUpdated to one grab per 38 ms while recording or per 250 ms
     * otherwise.
     */
    private long lastFrameGrabMs = 0;
    /**
     * Volatile because runFramingAnalysisStep sets it on the main thread and the analysis worker
     * clears it in its finally block, so at most one analysis runs at a time.
     */
    private volatile boolean isAnalyzingFrame = false;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Starting with accelY at 9.8 and X and Z at zero means evaluateTiltSensor reports the phone
     * as level until real readings arrive.
     */
    private float accelX = 0, accelY = 9.8f, accelZ = 0;

    // Configurações do Guia Acessível
    public static final int GUIDE_MODE_VOICE = 0;
    public static final int GUIDE_MODE_VIBRATION = 1;
    public static final int GUIDE_MODE_OFF = 2;
    /**
     * Cycles 0, 1, 2 in cycleGuideMode; only VOICE and VIBRATION produce cues in
     * emitRealTimeGuidanceIfNeeded.
     */
    private int guideMode = GUIDE_MODE_VOICE;

    /**
     * autoPhotoArmed waits for perfect framing, and autoPhotoGoodStreak counts how many analysis
     * passes in a row have met it; both reset when the mode is toggled.
     */
    private boolean autoPhotoArmed = false;
    private int autoPhotoGoodStreak = 0;
    /**
     * True during the 2.5 s countdown before an automatic photo; it silences guidance and blocks
     * re-arming the trigger.
     */
    private boolean isCountingDownPhoto = false;

    // Interpretação de Enquadramento em Tempo Real
    private String lastFaceClipKey = "sem_rosto";
    /**
     * The face fields are written by the analysis worker thread and read on the main thread by the
     * banner, the guide and the diagnostics sequence.
     */
    private String lastFaceSummary = "Rosto: analisando...";
    private float lastFacePan = 0.0f; // -0.9 a 0.9

    /**
     * True for a single face that passes every check in evaluateFaceCoordinates, and also whenever
     * two or more faces are seen.
     */
    private boolean isFaceCentered = false;

    private String lastTiltClipKey = "celular_nivelado";
    private String lastTiltSummary = "Nivel: reto e nivelado";
    /**
     * Set by evaluateTiltSensor; guidance gives tilt priority over light and face cues.
     */
    private boolean isPhoneLevel = true;

    private String lastLightClipKey = "luz_boa";
    private String lastLightSummary = "Luz: boa";
    /**
     * The average luminance of the sampled frame, mapped to 0..100 percent by
     * analyzeLightingAndFaces.
     */
    private int lastLightPercent = 65;
    private boolean isLightGood = true;

    // Motor Nativo de Rosto do Hardware (Camera2 STATISTICS_FACES)
    private int supportedFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
    /**
     * The sensor's active pixel array, used as the coordinate space for hardware face bounds; null
     * disables processCamera2FaceResult.
     */
    private Rect sensorArraySize = null;
    /**
     * The sensor rotation in degrees read from the camera characteristics, with 90 assumed when
     * absent; it chooses the axis swap in processCamera2FaceResult.
     */
    private int sensorOrientation = 90;
    private volatile int hwFaceCount = -1; // -1 = sem rosto ou não suportado, 0 = nenhum rosto detectado, >0 = quantidade
    private volatile float hwFaceNormX = 0.5f; // Centro do rosto X normalizado (0.0 a 1.0)
    private volatile float hwFaceNormY = 0.5f; // Centro do rosto Y normalizado (0.0 a 1.0)
    private volatile float hwFaceWidthRatio = 0.25f; // Largura do rosto relativa (0.0 a 1.0)
    /**
     * The time of the latest capture result; analyzeLightingAndFaces trusts the hardware face
     * fields only if this is under 1.5 s old.
     */
    private volatile long hwFaceLastUpdateMs = 0;

    // Estado do Editor
    private boolean isCameraTabActive = true;
    /**
     * Every .mp4 found in the public and private output folders, newest first; rebuilt by
     * refreshVideoFilesList.
     */
    private final List<File> videoFilesList = new ArrayList<>();
    /**
     * The index into videoFilesList used by each editor action; refreshVideoFilesList resets it to
     * 0 when it falls out of range.
     */
    private int selectedVideoIndex = 0;
    /**
     * The trim range in milliseconds. loadSelectedVideoIntoEditor resets it to the full clip, the
     * player's prepared callback clamps its end, and the mark buttons move it.
     */
    private long trimStartMs = 0;
    private long trimEndMs = 0;
    private long currentVideoDurationMs = 0;
    /**
     * Set after each saved or enhanced photo; the share and enhance actions fall back to the
     * newest .jpg in the output folder when it is null or its file is gone.
     */
    private File lastCapturedPhotoFile = null;

    // The backend's base address is a setting; its default is the production address.
    private final String backendUrl = System.getProperty("melvolia.backend", "https://media-backend.example");
    /**
     * POST target for the scene description request; it takes a JSON body and its reply carries a
     * description field.
     */
    private final String DESCRIBE_SCENE_URL = backendUrl + "/dublador/describe-scene";
    /**
     * Fetched by checkRemoteUpdate; its JSON gives versionCode, versionName, apkUrl and notes.
     */
    private final String VERSION_URL = backendUrl + "/camera_version.json";
    /**
     * Request codes that route results back to onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQ_PERMISSIONS = 101;
    private static final int REQ_PICK_GALLERY_VIDEO = 102;
    private static final int REQ_PICK_GALLERY_PHOTO = 103;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen stays on so the preview and the spoken guidance are not interrupted by the
        // display timing out.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The three engines are created before the UI because button handlers and the framing loop
        // call into them.
        voicePlayer = new VoiceGuidePlayer(this);
        videoRecorder = new LiveVideoRecorder();
        videoEditor = new AccessibleVideoEditor();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        // Cameras are detected before the UI is built because buildAccessibleUi reads
        // isFrontCamera to label the switch-camera button.
        detectAvailableCameras();
        buildAccessibleUi();
        // Requested after the UI exists; if the camera permission arrives later,
        // onRequestPermissionsResult reopens the camera on the surface that is already available.
        requestNeededPermissions();

        // Mensagem de boas-vindas acessível
        mainHandler.postDelayed(() -> voicePlayer.playClip("bem_vindo", true), 450);

        // Inicia Loop Contínuo de Análise de Enquadramento
        mainHandler.postDelayed(framingLoopRunnable, 900);

        // Verifica atualizações OTA silenciosamente
        checkRemoteUpdate(false);
    }

    /**
     * Picks the first front and first back camera ids and makes the front one current when it
     * exists. If the service is missing or anything throws, the ids stay null and
     * openCameraOnTexture then does nothing.
     */
    private void detectAvailableCameras() {
        try {
            cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null) return;
            String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
                Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    if (frontCameraIdStr == null) frontCameraIdStr = id;
                } else if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (backCameraIdStr == null) backCameraIdStr = id;
                }
            }
            // Inicia sempre na câmera frontal se disponível
            if (frontCameraIdStr != null) {
                currentCameraIdStr = frontCameraIdStr;
                isFrontCamera = true;
            } else if (backCameraIdStr != null) {
                currentCameraIdStr = backCameraIdStr;
                isFrontCamera = false;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Asks only for permissions not yet granted, and sends no request when all are held. On API 33
     * and later it asks for the media read permissions; before that it asks for the storage read
     * and write pair.
     */
    private void requestNeededPermissions() {
        List<String> permissionsList = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the outcome, an open is retried only when a surface exists and no device is
        // open; openCameraOnTexture checks the camera permission again and quietly returns if it
        // is still denied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSIONS) {
            // Tenta abrir a câmera novamente após a permissão ser concedida
            if (activeSurfaceTexture != null && cameraDevice == null) {
                openCameraOnTexture(activeSurfaceTexture);
            }
        }
    }

    // ================= CONSTRUÇÃO DA INTERFACE DE ACESSIBILIDADE COMPLETA =================

    private void buildAccessibleUi() {
        // Builds everything inside one ScrollView: a title, a row of tab buttons, the camera
        // container and the editor container, which starts hidden. Views that later code changes
        // are kept in fields.
        ScrollView rootScroll = new ScrollView(this);
        rootScroll.setFillViewport(true);
        rootScroll.setBackgroundColor(Color.parseColor("#0B132B")); // Azul escuro profundo premium

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(14), dp(14), dp(14), dp(28));

        // Título Principal
        TextView appTitle = new TextView(this);
        appTitle.setText("\uD83D\uDCF8 Astronaute Câmera & Editor Acessível");
        appTitle.setTextColor(Color.parseColor("#38BDF8"));
        appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        appTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mainLayout.addView(appTitle);

        TextView subTitle = new TextView(this);
        subTitle.setText("Guia por Voz de IA Instantânea (0ms), Troca de Câmera ao Vivo na Gravação e Editor Completo");
        subTitle.setTextColor(Color.parseColor("#CBD5E1"));
        subTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subTitle.setPadding(0, dp(3), 0, dp(10));
        mainLayout.addView(subTitle);

        // ========== SELETOR DE ABAS ==========
        LinearLayout tabsLayout = new LinearLayout(this);
        tabsLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Each tab button calls switchTab with its side; the first is colored as active because
        // the camera tab is shown at start.
        tabCameraBtn = createActionButton("1. CÂMERA E FILMADORA", "#0284C7", v -> switchTab(true));
        tabEditorBtn = createActionButton("2. EDITOR DE VÍDEOS", "#334155", v -> switchTab(false));

        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        p1.setMargins(0, 0, dp(6), dp(10));
        tabsLayout.addView(tabCameraBtn, p1);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        p2.setMargins(dp(6), 0, 0, dp(10));
        tabsLayout.addView(tabEditorBtn, p2);

        mainLayout.addView(tabsLayout);

        // ========== ABA 1: CÂMERA (Conteúdo) ==========
        cameraTabContainer = new LinearLayout(this);
        cameraTabContainer.setOrientation(LinearLayout.VERTICAL);

        // Preview TextureView
        FrameLayout previewWrapper = new FrameLayout(this);
        // The preview is a fixed 240 by 320 dp box centered horizontally; the TextureView fills it
        // and the timer label sits over its top edge.
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(dp(240), dp(320));
        wrapParams.gravity = Gravity.CENTER_HORIZONTAL;
        wrapParams.setMargins(0, 0, 0, dp(10));

        textureView = new TextureView(this);
        textureView.setSurfaceTextureListener(this);
        // The preview is hidden from accessibility services, so screen readers skip the moving
        // image and reach the status banner and buttons.
        textureView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        previewWrapper.addView(textureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Temporizador em Tempo Real Sobreposto
        recordTimerTv = new TextView(this);
        recordTimerTv.setText("PRONTO PARA FOTOGRAFAR OU GRAVAR");
        recordTimerTv.setTextColor(Color.parseColor("#FACC15")); // Amarelo destaque
        recordTimerTv.setBackgroundColor(Color.parseColor("#B30F172A")); // Semitransparente
        recordTimerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        recordTimerTv.setTypeface(Typeface.DEFAULT_BOLD);
        recordTimerTv.setGravity(Gravity.CENTER);
        recordTimerTv.setPadding(dp(8), dp(6), dp(8), dp(6));
        FrameLayout.LayoutParams tParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        previewWrapper.addView(recordTimerTv, tParams);

        cameraTabContainer.addView(previewWrapper, wrapParams);

        // Banner de Diagnóstico Visual (Estado dos Rostos, Centralização, Nível, Luz)
        statusBannerTv = new TextView(this);
        statusBannerTv.setText("Diagnóstico ao vivo: aguardando câmera...");
        statusBannerTv.setTextColor(Color.WHITE);
        statusBannerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        statusBannerTv.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setColor(Color.parseColor("#1E293B"));
        statusBg.setCornerRadius(dp(10));
        statusBg.setStroke(dp(1), Color.parseColor("#38BDF8"));
        statusBannerTv.setBackground(statusBg);
        // These layout params are reused for the editor's file label further down.
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 0, 0, dp(10));
        cameraTabContainer.addView(statusBannerTv, btnParams);

        // Botão de Diagnóstico Completo Acessível (Botão Unificado Acessível para Leitura TalkBack / Voz)
        speakDiagBtn = createActionButton("\uD83D\uDD0A OUVIR DIAGNÓSTICO DE ENQUADRAMENTO AGORA", "#0369A1", v -> speakFullFramingDiagnostics());
        cameraTabContainer.addView(speakDiagBtn, fullWidthBtnParams());

        // Troca Placa de Câmera Frontal e Traseira no Vivo
        switchCameraBtn = createActionButton(isFrontCamera
                ? "\uD83D\uDD04 ALTERNAR FRONTAL / TRASEIRA AO VIVO (ATUAL: FRONTAL)"
                : "\uD83D\uDD04 ALTERNAR FRONTAL / TRASEIRA AO VIVO (ATUAL: TRASEIRA)", "#7C3AED", v -> toggleFrontBackCamera());
        cameraTabContainer.addView(switchCameraBtn, fullWidthBtnParams());

        // Botão Inteligente de Foto Instantânea
        takePhotoBtn = createActionButton("\uD83D\uDCF8 TIRAR FOTO AGORA", "#16A34A", v -> capturePhotoNow());
        cameraTabContainer.addView(takePhotoBtn, fullWidthBtnParams());

        // Botão de Captura Inteligente Automática (Aguarda ângulo ideal, luz boa e tira sozinha!)
        autoPhotoBtn = createActionButton("\u2728 FOTO INTELIGENTE AUTOMÁTICA: DESATIVADA", "#0D9488", v -> toggleAutoSmartPhoto());
        cameraTabContainer.addView(autoPhotoBtn, fullWidthBtnParams());

        // Botão de Auto-Melhoria da Foto Ativado / Desativado
        autoEnhancePhotoBtn = createActionButton("\uD83E\uDE84 AUTO-MELHORIA AO TIRAR FOTO: ATIVADA", "#0369A1", v -> toggleAutoEnhanceOnCapture());
        cameraTabContainer.addView(autoEnhancePhotoBtn, fullWidthBtnParams());

        // Botão de Gravar Vídeo Ao Vivo
        recordVideoBtn = createActionButton("\uD83C\uDFA5 INICIAR GRAVAÇÃO DE VÍDEO", "#DC2626", v -> toggleVideoRecording());
        cameraTabContainer.addView(recordVideoBtn, fullWidthBtnParams());

        // Botão Extra: Pausar Gravação (Fica invisível enquanto não filma)
        pauseVideoBtn = createActionButton("\u23F8\uFE0F PAUSAR GRAVAÇÃO DE VÍDEO", "#D97706", v -> togglePauseResumeVideo());
        // Hidden until a recording starts; the stop paths hide it again.
        pauseVideoBtn.setVisibility(View.GONE);
        cameraTabContainer.addView(pauseVideoBtn, fullWidthBtnParams());

        // Controle do Modo do Guia Ativo (Voz, Vibração, Desligado)
        guideModeBtn = createActionButton("\uD83D\uDDE3\uFE0F MODO DO GUIA: VOZ DE IA PRÉ-GRAVADA (0ms)", "#2563EB", v -> cycleGuideMode());
        cameraTabContainer.addView(guideModeBtn, fullWidthBtnParams());

        // Opções de Lanterna e Luz Noturna
        LinearLayout lightsLayout = new LinearLayout(this);
        lightsLayout.setOrientation(LinearLayout.HORIZONTAL);
        torchBtn = createActionButton("\uD83D\uDD26 FLASH: DESLIGADO", "#475569", v -> toggleTorch());
        nightBoostBtn = createActionButton("\uD83C\uDF19 CLAREAR VÍDEO: NÃO", "#475569", v -> toggleNightBoost());
        // lp1 and lp2 are reused for every later two-button row in the editor, so all those rows
        // share the same half-width split and margins.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        lp1.setMargins(0, 0, dp(5), dp(10));
        lightsLayout.addView(torchBtn, lp1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        lp2.setMargins(dp(5), 0, 0, dp(10));
        lightsLayout.addView(nightBoostBtn, lp2);
        cameraTabContainer.addView(lightsLayout);

        // Botão Reconhecimento de Cena com Gemini
        aiDescribeBtn = createActionButton("\uD83E\uDDE0 DESCREVER CENA COMPLETA COM IA GEMINI", "#4F46E5", v -> describeSceneWithGemini());
        cameraTabContainer.addView(aiDescribeBtn, fullWidthBtnParams());

        // Atualização OTA Manual
        Button updateBtn = createActionButton("\u2B07\uFE0F VERIFICAR ATUALIZAÇÃO DO APLICATIVO", "#334155", v -> checkRemoteUpdate(true));
        cameraTabContainer.addView(updateBtn, fullWidthBtnParams());

        mainLayout.addView(cameraTabContainer);

        // ========== ABA 2: EDITOR (Conteúdo - Oculto no Início) ==========
        editorTabContainer = new LinearLayout(this);
        editorTabContainer.setOrientation(LinearLayout.VERTICAL);
        editorTabContainer.setVisibility(View.GONE);

        editorFileInfoTv = new TextView(this);
        editorFileInfoTv.setText("Nenhum vídeo selecionado ainda.");
        editorFileInfoTv.setTextColor(Color.WHITE);
        editorFileInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editorFileInfoTv.setTypeface(Typeface.DEFAULT_BOLD);
        editorFileInfoTv.setPadding(dp(12), dp(10), dp(12), dp(10));
        editorFileInfoTv.setBackground(statusBg); // Reusa estilo
        editorTabContainer.addView(editorFileInfoTv, btnParams);

        // Botões Navegação Vídeo No Editor
        LinearLayout navFiles = new LinearLayout(this);
        navFiles.setOrientation(LinearLayout.HORIZONTAL);
        Button btnPrevVid = createActionButton("\u2B05\uFE0F VÍDEO ANTERIOR", "#334155", v -> selectRelativeVideo(-1));
        Button btnNextVid = createActionButton("PRÓXIMO VÍDEO \u27A1\uFE0F", "#334155", v -> selectRelativeVideo(1));
        navFiles.addView(btnPrevVid, lp1);
        navFiles.addView(btnNextVid, lp2);
        editorTabContainer.addView(navFiles);

        // Escolher da Galeria
        Button importBtn = createActionButton("\uD83D\uDCC2 ESCOLHER VÍDEO DA GALERIA DO CELULAR", "#0284C7", v -> pickVideoFromSystemGallery());
        editorTabContainer.addView(importBtn, fullWidthBtnParams());

        // Video View Preview do Editor
        FrameLayout vvWrap = new FrameLayout(this);
        LinearLayout.LayoutParams vvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200));
        vvParams.setMargins(0, 0, 0, dp(10));
        vvWrap.setBackgroundColor(Color.BLACK);

        editorVideoView = new VideoView(this);
        // Runs once the VideoView has prepared a clip; the player's duration replaces the metadata
        // value, and a trim end that is unset or past the clip end snaps to the full duration.
        editorVideoView.setOnPreparedListener(mp -> {
            currentVideoDurationMs = editorVideoView.getDuration();
            if (trimEndMs <= 0 || trimEndMs > currentVideoDurationMs) {
                trimEndMs = currentVideoDurationMs;
            }
            updateEditorTrimLabel();
        });

        // Atualização do Status ao terminar narração de voz ou reprodução de vídeo
        editorVideoView.setOnCompletionListener(mp -> {
            // Reaching the end of the clip during a voiceover saves and merges it automatically,
            // the same as tapping the stop button.
            if (videoEditor.isRecordingVoiceover()) {
                finishAndMergeVoiceover();
            } else {
                editorPlayPauseBtn.setText("\u25B6\uFE0F REPRODUZIR VÍDEO NO EDITOR");
            }
        });

        FrameLayout.LayoutParams videoViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        vvWrap.addView(editorVideoView, videoViewParams);
        editorTabContainer.addView(vvWrap, vvParams);

        // Transport Controls Player (Play, Pausar, Avançar, Retroceder)
        editorPlayPauseBtn = createActionButton("\u25B6\uFE0F REPRODUZIR VÍDEO NO EDITOR", "#16A34A", v -> toggleEditorPlayPause());
        editorTabContainer.addView(editorPlayPauseBtn, fullWidthBtnParams());

        LinearLayout seekControls = new LinearLayout(this);
        seekControls.setOrientation(LinearLayout.HORIZONTAL);
        Button rwBtn = createActionButton("\u23EA VOLTAR 5s", "#475569", v -> seekEditorBy(-5000));
        Button fwBtn = createActionButton("\u23E9 AVANÇAR 5s", "#475569", v -> seekEditorBy(5000));
        seekControls.addView(rwBtn, lp1);
        seekControls.addView(fwBtn, lp2);
        editorTabContainer.addView(seekControls);

        // Controles de Ajuste Fino (1s) de Edição no Editor de Vídeo Visual
        LinearLayout frameControls = new LinearLayout(this);
        frameControls.setOrientation(LinearLayout.HORIZONTAL);
        Button rw1sBtn = createActionButton("\u25C0\uFE0F VOLTAR 1s", "#475569", v -> seekEditorBy(-1000));
        Button fw1sBtn = createActionButton("AVANÇAR 1s \u25B6\uFE0F", "#475569", v -> seekEditorBy(1000));
        frameControls.addView(rw1sBtn, lp1);
        frameControls.addView(fw1sBtn, lp2);
        editorTabContainer.addView(frameControls);

        // Corte de Vídeo Info
        editorTrimInfoTv = new TextView(this);
        editorTrimInfoTv.setText("Corte marcado: Início em 0.0s | Fim no final do vídeo");
        editorTrimInfoTv.setTextColor(Color.parseColor("#FACC15"));
        editorTrimInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editorTrimInfoTv.setPadding(dp(4), dp(4), dp(4), dp(8));
        editorTabContainer.addView(editorTrimInfoTv);

        LinearLayout trimControls = new LinearLayout(this);
        trimControls.setOrientation(LinearLayout.HORIZONTAL);
        Button markStartBtn = createActionButton("\u2702\uFE0F MARCAR INÍCIO DO CORTE AQUI", "#0369A1", v -> markTrimStartHere());
        Button markEndBtn = createActionButton("\u2702\uFE0F MARCAR FIM DO CORTE AQUI", "#0369A1", v -> markTrimEndHere());
        trimControls.addView(markStartBtn, lp1);
        trimControls.addView(markEndBtn, lp2);
        editorTabContainer.addView(trimControls);

        Button applyTrimBtn = createActionButton("\u2705 APLICAR CORTE E SALVAR VÍDEO CORTADO", "#0D9488", v -> executeTrimVideo());
        editorTabContainer.addView(applyTrimBtn, fullWidthBtnParams());

        // Edição Inteligente Automática (Remoção de Silêncios / Pontas Mortas)
        Button autoEditBtn = createActionButton("\uD83E\uDE84 EDITAR VÍDEO SOZINHO (CORTAR SILÊNCIOS E PONTAS MORTAS)", "#16A34A", v -> executeAutoEditVideo());
        editorTabContainer.addView(autoEditBtn, fullWidthBtnParams());

        // Edição Autônoma e Inteligente de Fotos (Luz, Cor e Centralização)
        Button autoEnhanceFotoBtn = createActionButton("\uD83D\uDDBC\uFE0F MELHORAR ÚLTIMA FOTO SOZINHO (LUZ, COR E CENTRALIZAR)", "#0284C7", v -> executeAutoEnhanceLastPhoto());
        editorTabContainer.addView(autoEnhanceFotoBtn, fullWidthBtnParams());

        // Escolher Foto da Galeria para Melhorar Sozinha
        Button importFotoBtn = createActionButton("\uD83D\uDCC2 ESCOLHER FOTO DA GALERIA PARA MELHORAR SOZINHO", "#0369A1", v -> pickPhotoFromSystemGallery());
        editorTabContainer.addView(importFotoBtn, fullWidthBtnParams());

        // Gravar Comentário / Fala de Microfone por Cima de Vídeo Existente
        editorVoiceoverBtn = createActionButton("\uD83C\uDF99\uFE0F GRAVAR NARRAÇÃO DE VOZ POR CIMA DESTE VÍDEO", "#D97706", v -> toggleEditorVoiceover());
        editorTabContainer.addView(editorVoiceoverBtn, fullWidthBtnParams());

        // Opções Efeitos Velocidade / Mudo / Juntar
        Button mergeBtn = createActionButton("\uD83D\uDD17 JUNTAR ESTE VÍDEO COM OUTRO VÍDEO GRAVADO", "#7C3AED", v -> showMergeVideoDialog());
        editorTabContainer.addView(mergeBtn, fullWidthBtnParams());

        LinearLayout fxbtns = new LinearLayout(this);
        fxbtns.setOrientation(LinearLayout.HORIZONTAL);
        Button slowBtn = createActionButton("\uD83D\uDC22 CÂMERA LENTA (0.5x)", "#334155", v -> executeSpeedOrMute(0.5f, false, "CameraLenta"));
        Button fastBtn = createActionButton("\u26A1 CÂMERA RÁPIDA (1.5x)", "#334155", v -> executeSpeedOrMute(1.5f, false, "CameraRapida"));
        fxbtns.addView(slowBtn, lp1);
        fxbtns.addView(fastBtn, lp2);
        editorTabContainer.addView(fxbtns);

        Button muteBtn = createActionButton("\uD83D\uDD07 SILENCIAR ÁUDIO ORIGINAL DESTE VÍDEO", "#475569", v -> executeSpeedOrMute(1.0f, true, "SemAudio"));
        editorTabContainer.addView(muteBtn, fullWidthBtnParams());

        // Botões de Compartilhar, WhatsApp e Youtube
        Button shareVidBtn = createActionButton("\uD83D\uDCE4 COMPARTILHAR ESTE VÍDEO (WHATSAPP / YOUTUBE)", "#15803D", v -> shareCurrentVideo());
        editorTabContainer.addView(shareVidBtn, fullWidthBtnParams());

        // Botão de Compartilhar Última Foto Tirada
        Button sharePhotoBtn = createActionButton("\uD83D\uDDBC\uFE0F COMPARTILHAR ÚLTIMA FOTO TIRADA", "#0369A1", v -> shareLastPhoto());
        editorTabContainer.addView(sharePhotoBtn, fullWidthBtnParams());

        // Botão de Excluir
        Button removeBtn = createActionButton("\uD83D\uDDD1\uFE0F EXCLUIR ESTE VÍDEO", "#991B1B", v -> confirmDeleteCurrentVideo());
        editorTabContainer.addView(removeBtn, fullWidthBtnParams());

        mainLayout.addView(editorTabContainer);

        rootScroll.addView(mainLayout);
        setContentView(rootScroll);
    }

    /**
     * Every action button is built here with one style. The content description is set to the
     * label so screen readers announce the same text; toggleFrontBackCamera is the one caller that
     * later updates both text and description.
     */
    private Button createActionButton(String text, String colorHex, View.OnClickListener listener) {
        Button btn = new Button(this);
        btn.setText(text);
        btn.setContentDescription(text);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setAllCaps(false);
        btn.setPadding(dp(12), dp(14), dp(12), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(colorHex));
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), Color.parseColor("#94A3B8")); // Borda de realce clara
        btn.setBackground(bg);
        btn.setOnClickListener(listener);
        return btn;
    }

    /**
     * Rebuilds the drawable with the same radius and border as createActionButton, so a color
     * change keeps the rest of the button style.
     */
    private void setButtonColor(Button btn, String colorHex) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(colorHex));
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), Color.parseColor("#94A3B8"));
        btn.setBackground(bg);
    }

    private LinearLayout.LayoutParams fullWidthBtnParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, dp(10));
        return lp;
    }

    /**
     * Converts density-independent pixels to whole pixels for this screen; at density 2.0, dp(14)
     * gives 28.
     */
    private int dp(int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, getResources().getDisplayMetrics());
    }

    // ================= GERENCIAMENTO DE TROCA DE ABAS =================

    private void switchTab(boolean showCamera) {
        // Returns at once when the requested tab is already shown, so the announcement and list
        // refresh run only on a real switch.
        if (showCamera == isCameraTabActive) return;
        isCameraTabActive = showCamera;

        if (showCamera) {
            // Pausa o player de vídeo para não consumir CPU
            if (editorVideoView.isPlaying()) {
                editorVideoView.pause();
            }
            cameraTabContainer.setVisibility(View.VISIBLE);
            editorTabContainer.setVisibility(View.GONE);
            setButtonColor(tabCameraBtn, "#0284C7");
            setButtonColor(tabEditorBtn, "#334155");
            // Switching tabs does not touch the camera; the preview and the framing loop keep
            // running, and the loop only changes which step it runs.
            voicePlayer.playClip("aba_camera", true);
        } else {
            cameraTabContainer.setVisibility(View.GONE);
            editorTabContainer.setVisibility(View.VISIBLE);
            setButtonColor(tabCameraBtn, "#334155");
            setButtonColor(tabEditorBtn, "#0284C7");
            voicePlayer.playClip("editor_aberto", true);
            // Opening the editor reloads the file list from disk, so videos saved since the last
            // visit appear.
            refreshVideoFilesList();
        }
    }

    // ================= CICLO DE VIDA DE CÂMERA CAMERA2 TEXTUREVIEW =================

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The surface is remembered so later reopen paths can use it, and the camera opens on it
        // right away.
        activeSurfaceTexture = surface;
        openCameraOnTexture(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera stays open while recording so the recorder can keep pulling frames; returning
        // true lets the TextureView release the SurfaceTexture.
        activeSurfaceTexture = null;
        if (!videoRecorder.isRecording()) {
            releaseCamera();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Runs for every new preview frame, but keeps at most one snapshot per interval. 38 ms
        // during recording gives about 26 grabs a second; 250 ms otherwise gives 4.
        long now = System.currentTimeMillis();
        long grabInterval = videoRecorder.isRecording() ? 38 : 250;
        if (now - lastFrameGrabMs < grabInterval) return;
        lastFrameGrabMs = now;

        try {
            // The frame is read back scaled to 360 by 640 and replaces the shared snapshot under
            // frameLock.
            Bitmap snapshot = textureView.getBitmap(360, 640);
            if (snapshot != null) {
                synchronized (frameLock) {
                    latestFrameBitmap = snapshot;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns a new ARGB_8888 copy taken under the lock, so the caller owns a bitmap that later
     * grabs do not replace. It returns null before the first grab or after a recycle.
     */
    private Bitmap getSafePreviewFrame(int maxWidth, int maxHeight) {
        synchronized (frameLock) {
            if (latestFrameBitmap == null || latestFrameBitmap.isRecycled()) return null;
            return latestFrameBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    // ================= CAMERA2 API NATIVO + FACE DETECTOR DE HARDWARE =================

    private synchronized void startCameraBgThread() {
        // Safe to call repeatedly; a thread is created only when none exists, so each open after
        // onPause gets a fresh looper.
        if (cameraBgThread == null) {
            cameraBgThread = new HandlerThread("Camera2BgThread");
            cameraBgThread.start();
            cameraBgHandler = new Handler(cameraBgThread.getLooper());
        }
    }

    /**
     * quitSafely lets queued callbacks finish, and join waits up to 800 ms before both fields are
     * cleared for the next start.
     */
    private synchronized void stopCameraBgThread() {
        if (cameraBgThread != null) {
            cameraBgThread.quitSafely();
            try {
                cameraBgThread.join(800);
            } catch (Exception ignored) {}
            cameraBgThread = null;
            cameraBgHandler = null;
        }
    }

    /**
     * Synchronized with releaseCamera and the thread helpers, so a toggle, the framing loop,
     * onResume and the permission result can all call it without interleaving.
     */
    private synchronized void openCameraOnTexture(SurfaceTexture texture) {
        if (texture == null || currentCameraIdStr == null || cameraManager == null) return;
        // An open already in progress wins; this call is dropped rather than queued, and onOpened
        // opens the current camera instead if the id changed meanwhile.
        if (cameraOpening) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // releaseCamera also clears cameraOpening, so it has to run before the flag is set for
        // this open.
        releaseCamera();
        startCameraBgThread();
        cameraOpening = true;
        try {
            // Reading characteristics here refreshes the face-mapping inputs for whichever camera
            // is current, since front and back sensors can differ.
            CameraCharacteristics chars = cameraManager.getCameraCharacteristics(currentCameraIdStr);
            
            // Captura os metadados para cálculo das coordenadas de rosto do hardware
            sensorArraySize = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation != null ? orientation : 90;
            
            // Suporte a Face Detect no Hardware
            supportedFaceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
            // FULL is taken as soon as it is seen; SIMPLE is kept only if no FULL follows, and OFF
            // stays when the list is absent.
            int[] availableFaceModes = chars.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            if (availableFaceModes != null) {
                for (int mode : availableFaceModes) {
                    if (mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) {
                        supportedFaceDetectMode = mode;
                        break;
                    } else if (mode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                        supportedFaceDetectMode = mode;
                    }
                }
            }
            
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
                if (previewSizes != null && previewSizes.length > 0) {
                    // Seleciona tamanho adequado de preview em vivo
                    Size bestSize = previewSizes[0];
                    int minDiff = Integer.MAX_VALUE;
                    for (Size s : previewSizes) {
                        // The score is the sum of the width and height gaps to 720x480; 640x480
                        // scores 80, 720x480 scores 0, and the first lowest score wins.
                        int diff = Math.abs(s.getWidth() - 720) + Math.abs(s.getHeight() - 480);
                        if (diff < minDiff) {
                            minDiff = diff;
                            bestSize = s;
                        }
                    }
                    previewSize = bestSize;
                }
            }

            // All three callbacks run on cameraBgHandler; the device reaches the preview only
            // through onOpened.
            cameraManager.openCamera(currentCameraIdStr, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // A device that opens after a release is closed; one the user switched away
                    // from while it opened is closed and the current camera opened instead.
                    boolean released = !cameraOpening;
                    // The flag is cleared before the reopen below so that call gets past the
                    // cameraOpening guard.
                    cameraOpening = false;
                    if (released || !camera.getId().equals(currentCameraIdStr)) {
                        camera.close();
                        if (!released) openCameraOnTexture(activeSurfaceTexture);
                        return;
                    }
                    // The device is stored only after the checks above, and the session is built
                    // on the texture this open was started with.
                    cameraDevice = camera;
                    createCamera2PreviewSession(texture);
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Both failure callbacks clear the flag and drop the stored device only if it
                    // is this one, leaving a newer device untouched; the framing loop later sees
                    // cameraDevice null and reopens.
                    cameraOpening = false;
                    try { camera.close(); } catch (Exception ignored) {}
                    if (cameraDevice == camera) cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    cameraOpening = false;
                    try { camera.close(); } catch (Exception ignored) {}
                    if (cameraDevice == camera) cameraDevice = null;
                }
            }, cameraBgHandler);
        } catch (Exception e) {
            cameraOpening = false;
            mainHandler.post(() -> Toast.makeText(this, "Erro ao abrir câmera: " + e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Builds a one-surface preview session. The builder is kept in previewRequestBuilder so
     * toggleTorch can change the flash and reissue the repeating request.
     */
    private void createCamera2PreviewSession(SurfaceTexture texture) {
        if (cameraDevice == null || texture == null) return;
        try {
            // The buffer takes the size chosen in openCameraOnTexture, so the TextureView scales
            // it to the 240 by 320 dp box.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(previewSurface);

            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // A release between createCaptureSession and this callback nulls cameraDevice,
                    // and the session is then not stored or started.
                    if (cameraDevice == null) return;
                    captureSession = session;
                    try {
                        // Auto Foco Contínuo para vídeo estável de alta qualidade
                        previewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        
                        // Ativa o Detector de Rostos Nativo de Hardware
                        if (supportedFaceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                            previewRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, supportedFaceDetectMode);
                        }
                        
                        // Mantém o Flash (Lanterna) ligado no modo torch se selecionado
                        if (isTorchOn && !isFrontCamera) {
                            previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                        }
                        
                        // Every completed frame feeds processCamera2FaceResult, so the hardware
                        // face fields refresh at the preview frame rate on the camera thread.
                        captureSession.setRepeatingRequest(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                                processCamera2FaceResult(result);
                            }
                        }, cameraBgHandler);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {}
            }, cameraBgHandler);
        } catch (Exception ignored) {}
    }

    /**
     * Turns the first reported face into portrait coordinates for the analysis step; other faces
     * only add to hwFaceCount. The timestamp is updated even when no face is found.
     */
    private void processCamera2FaceResult(TotalCaptureResult result) {
        if (supportedFaceDetectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF || sensorArraySize == null) return;
        Face[] faces = result.get(CaptureResult.STATISTICS_FACES);
        hwFaceLastUpdateMs = System.currentTimeMillis();
        
        if (faces == null || faces.length == 0) {
            hwFaceCount = 0;
            return;
        }
        
        hwFaceCount = faces.length;
        Rect fBound = faces[0].getBounds();
        
        // Clamping to at least 1 keeps the divisions below finite for a zero-sized array.
        float sw = Math.max(1, sensorArraySize.width());
        float sh = Math.max(1, sensorArraySize.height());
        
        // Coordenadas normalizadas padronizadas orientadas às dimensões de preview (Portrait)
        float x = fBound.centerX() / sw;
        float y = fBound.centerY() / sh;
        float w = Math.abs(fBound.width()) / sw;
        float h = Math.abs(fBound.height()) / sh;
        
        // Example at 270 on the front camera with a 4000x3000 array and a face centre at
        // (1000,1500): x=0.25, y=0.5 become x=0.5, y=0.75.
        if (sensorOrientation == 270) {
            float tmp = x;
            x = y;
            y = 1.0f - tmp;
            if (!isFrontCamera) {
                x = 1.0f - x;
            }
            w = h;
        } else if (sensorOrientation == 90) {
            float tmp = x;
            x = y;
            y = tmp;
            if (!isFrontCamera) {
                x = 1.0f - x;
            }
            // After the axis swap, the face's sensor height becomes its on-screen width.
            w = h;
        } else if (sensorOrientation == 180) {
            x = 1.0f - x;
            y = 1.0f - y;
        }
        
        // Results are clamped so the framing thresholds always see a value in range; the width
        // ratio stays between 0.05 and 0.95.
        hwFaceNormX = Math.max(0.0f, Math.min(1.0f, x));
        hwFaceNormY = Math.max(0.0f, Math.min(1.0f, y));
        hwFaceWidthRatio = Math.max(0.05f, Math.min(0.95f, w));
    }

    /**
     * Clearing cameraOpening makes an onOpened that arrives later close its device. The session is
     * closed before the device that owns it.
     */
    private synchronized void releaseCamera() {
        cameraOpening = false;
        if (captureSession != null) {
            try { captureSession.close(); } catch (Exception ignored) {}
            captureSession = null;
        }
        if (cameraDevice != null) {
            try { cameraDevice.close(); } catch (Exception ignored) {}
            cameraDevice = null;
        }
    }

    private void toggleFrontBackCamera() {
        // Needs both a front and a back id; on single-camera phones it only shows a toast.
        if (frontCameraIdStr == null || backCameraIdStr == null) {
            Toast.makeText(this, "Apenas uma câmera disponível neste aparelho.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isFrontCamera) {
            currentCameraIdStr = backCameraIdStr;
            isFrontCamera = false;
        } else {
            currentCameraIdStr = frontCameraIdStr;
            isFrontCamera = true;
            // Switching to the front camera also turns the torch off and resets its button, since
            // the torch is applied only on the back camera.
            isTorchOn = false; // Desliga lanterna se alterna para a frontal
            torchBtn.setText("\uD83D\uDD26 FLASH: DESLIGADO");
            setButtonColor(torchBtn, "#475569");
        }
        
        // Limpa estados de rosto detectados para reestrutura
        hwFaceCount = -1;
        
        String camName = isFrontCamera ? "FRONTAL" : "TRASEIRA";
        String switchLabel = "\uD83D\uDD04 ALTERNAR FRONTAL / TRASEIRA AO VIVO (ATUAL: " + camName + ")";
        switchCameraBtn.setText(switchLabel);
        switchCameraBtn.setContentDescription(switchLabel);

        // If an open is still running, this call returns early and onOpened then opens the newly
        // selected id.
        if (activeSurfaceTexture != null) {
            openCameraOnTexture(activeSurfaceTexture);
        }
        
        // Alerta auditivo e tátil
        voicePlayer.vibrateShort(75);
        // During a recording the switch is announced only in voice mode; otherwise the name of the
        // new camera is announced.
        if (videoRecorder.isRecording()) {
            if (guideMode == GUIDE_MODE_VOICE) {
                voicePlayer.playClip("cam_trocada_gravando", true);
            }
        } else {
            voicePlayer.playClip(isFrontCamera ? "cam_frontal" : "cam_traseira", true);
        }
    }

    // ================= LANTERNA E BRILHO NOTURNO =================

    private void toggleTorch() {
        // Turning on the torch from the front camera is refused with a spoken explanation.
        if (isFrontCamera) {
            voicePlayer.speakDynamicText("O flash lanterna funciona apenas na câmera traseira. Alterne para a câmera traseira primeiro.", true);
            return;
        }

        // The flag changes even without a session; the next onConfigured reads it and applies the
        // torch then.
        isTorchOn = !isTorchOn;
        if (captureSession != null && previewRequestBuilder != null) {
            try {
                previewRequestBuilder.set(CaptureRequest.FLASH_MODE, isTorchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                // Reissuing the repeating request with the same builder keeps the face callback
                // attached, so hardware face data keeps flowing after the flash change.
                captureSession.setRepeatingRequest(previewRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        processCamera2FaceResult(result);
                    }
                }, cameraBgHandler);
            } catch (Exception ignored) {}
        }

        torchBtn.setText(isTorchOn ? "\uD83D\uDD26 FLASH: LIGADO" : "\uD83D\uDD26 FLASH: DESLIGADO");
        setButtonColor(torchBtn, isTorchOn ? "#D97706" : "#475569");
        voicePlayer.playClip(isTorchOn ? "flash_ligado" : "flash_desligado", true);
    }

    private void toggleNightBoost() {
        // The on/off state lives in the recorder, so this button only mirrors
        // videoRecorder.isBoostBrightness.
        boolean nightModeNow = !videoRecorder.isBoostBrightness();
        videoRecorder.setBoostBrightness(nightModeNow);
        nightBoostBtn.setText(nightModeNow ? "\uD83C\uDF19 CLAREAR VÍDEO: SIM" : "\uD83C\uDF19 CLAREAR VÍDEO: NÃO");
        setButtonColor(nightBoostBtn, nightModeNow ? "#0284C7" : "#475569");
        voicePlayer.speakDynamicText(nightModeNow ? "Filtro de clareamento noturno ativado para fotos e vídeos." : "Filtro de clareamento noturno desativado.", true);
    }

    // ================= LOOP REAL-TIME DE ANÁLISE DE LUZ / NÍVEL / ENQUADRAMENTO =================

    private final Runnable framingLoopRunnable = new Runnable() {
        @Override
        public void run() {
            // onCreate starts this loop after 900 ms, and it reposts itself every 420 ms. It keeps
            // running while the activity is paused, and only onDestroy's
            // removeCallbacksAndMessages stops it.
            if (isCameraTabActive) {
                runFramingAnalysisStep();
                updateRecordingTimerUi();
            } else {
                updateEditorPlaybackUi();
            }
            // Intervalo de execução do loop de análise em tempo real (aprox 2x por segundo)
            mainHandler.postDelayed(this, 420);
        }
    };

    /**
     * Runs on the main thread: it may reopen the camera, picks a frame, then hands the heavy work
     * to a new thread and skips the pass if the previous one has not finished.
     */
    private void runFramingAnalysisStep() {
        // Recupera a câmera se ela foi liberada enquanto o app estava oculto
        if (cameraDevice == null && activeSurfaceTexture != null && textureView != null && textureView.isAvailable()) {
            openCameraOnTexture(activeSurfaceTexture);
        }

        // Checked after the reopen attempt, so a camera left closed is retried even on passes
        // where analysis is skipped.
        if (isAnalyzingFrame) return;
        
        // Uses the last snapshot if there is one; otherwise it reads a 240 by 320 frame straight
        // from the view and saves it as the shared snapshot.
        Bitmap frame = getSafePreviewFrame(240, 320);
        if (frame == null && textureView != null && textureView.isAvailable()) {
            try {
                frame = textureView.getBitmap(240, 320);
                if (frame != null) {
                    synchronized(frameLock) {
                        latestFrameBitmap = frame;
                    }
                }
            } catch (Exception ignored) {}
        }
        
        // The flag is set before the thread starts so the next tick, 420 ms later, cannot start a
        // second analysis.
        isAnalyzingFrame = true;
        Bitmap finalFrame = frame;
        new Thread(() -> {
            try {
                // With no frame the light and face fields keep their previous values, but tilt is
                // still evaluated.
                if (finalFrame != null) {
                    analyzeLightingAndFaces(finalFrame);
                }
                evaluateTiltSensor();

                // Volta para a mainThread para atualizar o banner acessível e o guia
                mainHandler.post(() -> {
                    // The banner, guidance and auto-photo check run on the main thread after the
                    // fields are written; the flag may clear before this posted block runs.
                    updateFramingStatusBanner();
                    emitRealTimeGuidanceIfNeeded();
                    checkAutoSmartPhotoTrigger();
                });
            } finally {
                isAnalyzingFrame = false;
            }
        }).start();
    }

    /**
     * Sets the light fields from a sampled average luminance, then the face fields. It prefers
     * fresh hardware face data and otherwise runs the platform FaceDetector on this frame.
     */
    private void analyzeLightingAndFaces(Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();

        // 1. CÁLCULO DE BRILHO E LUZ AMBIENTE (Luminância média)
        int stepsX = Math.max(1, w / 16);
        // About 16 samples per axis; a 360 by 640 frame steps 22 and 40 pixels, giving 17 by 16
        // samples.
        int stepsY = Math.max(1, h / 16);
        long totalBrightness = 0;
        int pixelsChecked = 0;
        for (int y = 0; y < h; y += stepsY) {
            for (int x = 0; x < w; x += stepsX) {
                int pixel = b.getPixel(x, y);
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int bl = pixel & 0xFF;
                // Weighted luminance in integer math; a pixel of (200,100,50) gives
                // (59800+58700+5700)/1000 = 124.
                int l = (r * 299 + g * 587 + bl * 114) / 1000;
                totalBrightness += l;
                pixelsChecked++;
            }
        }
        // An average of 128 maps to 128*100/255 = 50 percent; with no samples it falls back to
        // 128.
        int avgBrightness = pixelsChecked > 0 ? (int) (totalBrightness / pixelsChecked) : 128;
        lastLightPercent = Math.min(100, Math.max(0, avgBrightness * 100 / 255));

        // Below 20 percent counts as dark and above 93 as too bright; only the range in between
        // sets isLightGood.
        if (lastLightPercent < 20) {
            lastLightClipKey = "ambiente_escuro";
            lastLightSummary = "Luz: escuro (" + lastLightPercent + "%)";
            isLightGood = false;
        } else if (lastLightPercent > 93) {
            lastLightClipKey = "luz_forte";
            lastLightSummary = "Luz: muito forte (" + lastLightPercent + "%)";
            isLightGood = false;
        } else {
            lastLightClipKey = "luz_boa";
            lastLightSummary = "Luz: excelente (" + lastLightPercent + "%)";
            isLightGood = true;
        }

        // 2. DETECÇÃO DE ROSTOS E ENQUADRAMENTO DE PRECISÃO
        if (hwFaceCount > 0 && System.currentTimeMillis() - hwFaceLastUpdateMs < 1500) {
            // Hardware data is used only if it has at least one face and was updated in the last
            // 1.5 s.
            if (hwFaceCount == 1) {
                // The width ratio is scaled before the size check; a ratio of 0.30 becomes 0.216,
                // between the 0.09 and 0.42 limits, so the face passes as the right distance.
                evaluateFaceCoordinates(hwFaceNormX, hwFaceNormY, hwFaceWidthRatio * 0.72f);
            } else if (hwFaceCount == 2) {
                lastFaceClipKey = "dois_rostos";
                lastFaceSummary = "Rostos: 2 pessoas enquadradas!";
                lastFacePan = 0.0f;
                isFaceCentered = true;
            } else {
                lastFaceClipKey = "varios_rostos";
                lastFaceSummary = "Rostos: " + hwFaceCount + " pessoas enquadradas!";
                lastFacePan = 0.0f;
                isFaceCentered = true;
            }
            return; // Usou o detector nativo do hardware
        }

        // Cria bitmap temporário alinhado (largura par exigida pelo FaceDetector legado do Android)
        int safeW = w % 2 == 0 ? w : w - 1;
        // Copies the frame into RGB_565 because the legacy detector takes that format; an odd
        // width drops its last column.
        Bitmap rgb565 = Bitmap.createBitmap(safeW, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(rgb565);
        canvas.drawBitmap(b, 0, 0, null);

        // Finds at most five faces; faceCount is how many entries of the array were filled.
        FaceDetector detector = new FaceDetector(safeW, h, 5);
        FaceDetector.Face[] faces = new FaceDetector.Face[5];
        int faceCount = detector.findFaces(rgb565, faces);

        // The temporary copy is recycled at once; the input frame still belongs to the caller.
        rgb565.recycle();

        if (faceCount <= 0) {
            if (hwFaceCount > 0 && System.currentTimeMillis() - hwFaceLastUpdateMs < 1500) {
                if (hwFaceCount == 1) {
                    evaluateFaceCoordinates(hwFaceNormX, hwFaceNormY, hwFaceWidthRatio * 0.55f);
                } else if (hwFaceCount == 2) {
                    lastFaceClipKey = "dois_rostos";
                    lastFaceSummary = "Rostos: 2 pessoas enquadradas!";
                    lastFacePan = 0.0f;
                    isFaceCentered = true;
                } else {
                    lastFaceClipKey = "varios_rostos";
                    lastFaceSummary = "Rostos: " + hwFaceCount + " pessoas enquadradas!";
                    lastFacePan = 0.0f;
                    isFaceCentered = true;
                }
            } else {
                lastFaceClipKey = "sem_rosto";
                lastFaceSummary = "Rosto: nenhum detectado";
                lastFacePan = 0.0f;
                isFaceCentered = false;
            }
        } else if (faceCount == 1 && faces[0] != null) {
            PointF mid = new PointF();
            faces[0].getMidPoint(mid);
            float eyesDist = faces[0].eyesDistance();
            evaluateFaceCoordinates(mid.x / safeW, mid.y / h, eyesDist / safeW);
        } else if (faceCount == 2) {
            lastFaceClipKey = "dois_rostos";
            lastFaceSummary = "Rostos: 2 pessoas enquadradas!";
            lastFacePan = 0.0f;
            isFaceCentered = true;
        } else {
            lastFaceClipKey = "varios_rostos";
            lastFaceSummary = "Rostos: " + faceCount + " pessoas enquadradas!";
            lastFacePan = 0.0f;
            isFaceCentered = true;
        }
    }

    /**
     * Checks run in a fixed order: horizontal, vertical, then size, and only the first failure is
     * reported. cx and cy are 0..1 and eyesDistNorm is a fraction of the width.
     */
    private void evaluateFaceCoordinates(float cx, float cy, float eyesDistNorm) {
        // Estabelece o balanço estéreo: negativo é esquerda e positivo é direita
        lastFacePan = (cx - 0.5f) * 1.8f;

        // Avalia posição horizontal, vertical e distância do rosto na tela
        if (cx < 0.30f) {
            // Pan is (cx - 0.5) * 1.8, so cx 0.2 gives -0.54, and this branch is taken because 0.2
            // is under 0.30.
            lastFaceClipKey = "mova_esquerda";
            lastFaceSummary = "Rosto: à esquerda (mova para a esquerda)";
            isFaceCentered = false;
        } else if (cx > 0.70f) {
            lastFaceClipKey = "mova_direita";
            lastFaceSummary = "Rosto: à direita (mova para a direita)";
            isFaceCentered = false;
        } else if (cy < 0.26f) {
            lastFaceClipKey = "suba_celular";
            lastFaceSummary = "Rosto: no alto (suba um pouco o celular)";
            isFaceCentered = false;
        } else if (cy > 0.74f) {
            lastFaceClipKey = "abaixe_celular";
            lastFaceSummary = "Rosto: embaixo (abaixe um pouco o celular)";
            isFaceCentered = false;
        } else if (eyesDistNorm > 0.42f) {
            lastFaceClipKey = "muito_perto";
            lastFaceSummary = "Rosto: muito perto (afaste um pouco)";
            isFaceCentered = false;
        } else if (eyesDistNorm < 0.09f) {
            lastFaceClipKey = "muito_longe";
            lastFaceSummary = "Rosto: muito longe (aproxime um pouco)";
            isFaceCentered = false;
        } else {
            lastFaceClipKey = "rosto_centralizado";
            lastFaceSummary = "Rosto: centralizado e perfeito!";
            // A centered face clears the pan so the vibration-mode tone plays in the middle.
            lastFacePan = 0.0f; // Centro puro
            isFaceCentered = true;
        }
    }

    /**
     * Uses the low-pass filtered accelerometer values. Z is checked before X, so a phone pointing
     * up or down is reported as that even if it is also tilted.
     */
    private void evaluateTiltSensor() {
        // Acelerômetro Z-Axis define o nivelamento vertical do celular (perpendicular)
        if (accelZ > 7.2f) {
            // Z above 7.2 m/s² or below -7.2 means most of gravity lies along the screen axis.
            lastTiltClipKey = "apontando_teto";
            lastTiltSummary = "Nível: apontando para cima/teto";
            isPhoneLevel = false;
        } else if (accelZ < -7.2f) {
            lastTiltClipKey = "apontando_chao";
            lastTiltSummary = "Nível: apontando para o chão";
            isPhoneLevel = false;
        } else if (accelX > 2.8f) {
            // With Z at 2.0 and X at 3.5, the Z checks fail and the X check reports a tilt to the
            // left.
            lastTiltClipKey = "inclinado_esquerda";
            lastTiltSummary = "Nível: inclinado para a esquerda";
            isPhoneLevel = false;
        } else if (accelX < -2.8f) {
            lastTiltClipKey = "inclinado_direita";
            lastTiltSummary = "Nível: inclinado para a direita";
            isPhoneLevel = false;
        } else {
            lastTiltClipKey = "celular_nivelado";
            lastTiltSummary = "Nível: reto e nivelado";
            isPhoneLevel = true;
        }
    }

    private void updateFramingStatusBanner() {
        String camStr = isFrontCamera ? "Frontal (Selfie)" : "Traseira";
        // Two lines: the camera and face summary, then the tilt and light summaries from the
        // latest pass.
        String bannerText = "Câmera: " + camStr + " | " + lastFaceSummary + "\n" + lastTiltSummary + " | " + lastLightSummary;
        statusBannerTv.setText(bannerText);
    }

    /**
     * Runs on the main thread after each analysis pass. The countdown suppresses all cues; voice
     * mode picks one clip key, and vibration mode pulses at most in a window of each 1.6 s cycle.
     */
    private void emitRealTimeGuidanceIfNeeded() {
        if (isCountingDownPhoto) {
            return;
        }

        if (guideMode == GUIDE_MODE_VOICE) {
            // When not level, the tilt cue is the only one tried on this pass, whatever the face
            // and light state.
            if (!isPhoneLevel) {
                // O nivelamento tem prioridade sobre as demais orientações
                voicePlayer.playGuideCue(lastTiltClipKey, 2400, 4800);
                // playGuideCue returns whether it played; when the dark-room cue plays, the face
                // cue waits until a later pass.
                return;
            } else if (!isLightGood && "ambiente_escuro".equals(lastLightClipKey)) {
                // Orientar acender a luz se o ambiente estiver escuro
                if (voicePlayer.playGuideCue("ambiente_escuro", 2400, 9000)) {
                    return;
                }
            }
            
            // Ajuda de enquadramento facial confortável
            long intervalCue = isFaceCentered ? 6500 : 3800;
            // A centered face is sent with a longer interval than a face needing correction.
            voicePlayer.playGuideCue(lastFaceClipKey, 2200, intervalCue);
        }
        else if (guideMode == GUIDE_MODE_VIBRATION) {
            // Emite sinais apenas numa janela de cada ciclo de 1,6s
            if (System.currentTimeMillis() % 1600 < 450) {
                // The loop ticks every 420 ms, shorter than the 450 ms window, so a tick usually
                // lands in each cycle's window.
                if (isFaceCentered && isPhoneLevel) {
                    // Pulsinho rítmico suave (bom sinal, centro perfeito)
                    voicePlayer.vibrateShort(35);
                    // While recording, only vibration is used and the tone is skipped.
                    if (!videoRecorder.isRecording()) {
                        voicePlayer.playStereoTone(880, 60, 0f, 0.25f);
                    }
                } else {
                    // Alerta: desvio de nível ou centralização! Bipe grave posicionado com vibração dupla
                    voicePlayer.vibratePattern(new long[]{0, 45, 70, 45});
                    if (!videoRecorder.isRecording()) {
                        // The tone is panned by lastFacePan, so it comes from the side where the
                        // face sits.
                        voicePlayer.playStereoTone(420, 75, lastFacePan, 0.3f);
                    }
                }
            }
        }
    }

    private void speakFullFramingDiagnostics() {
        // Passes the four current keys in order: camera, face, tilt, light.
        voicePlayer.playSequence(isFrontCamera ? "cam_frontal" : "cam_traseira", lastFaceClipKey, lastTiltClipKey, lastLightClipKey);
    }

    // ================= CONTROLE DE MODO DE GUIA E FOTO INTELIGENTE =================

    private void cycleGuideMode() {
        // Steps voice, vibration, off, and back to voice.
        guideMode = (guideMode + 1) % 3;
        if (guideMode == GUIDE_MODE_VOICE) {
            guideModeBtn.setText("\uD83D\uDDE3\uFE0F MODO DO GUIA: VOZ DE IA PRÉ-GRAVADA (0ms)");
            setButtonColor(guideModeBtn, "#2563EB");
            voicePlayer.playClip("guia_voz_ativo", true);
        } else if (guideMode == GUIDE_MODE_VIBRATION) {
            guideModeBtn.setText("\uD83D\uDCF3 MODO DO GUIA: VIBRAÇÃO E BIPES 3D (SILENCIOSO NA GRAVAÇÃO)");
            setButtonColor(guideModeBtn, "#7C3AED");
            voicePlayer.playClip("guia_vibracao_ativo", true);
        } else {
            guideModeBtn.setText("\uD83D\uDD07 MODO DO GUIA: PAUSADO (SÓ NO BOTÃO DIAGNÓSTICO)");
            setButtonColor(guideModeBtn, "#475569");
            voicePlayer.playClip("guia_desativado", true);
        }
    }

    /**
     * Only flips the flag and updates the button and cue; the flag is read when the next photo is
     * taken.
     */
    private void toggleAutoEnhanceOnCapture() {
        autoEnhanceOnCapture = !autoEnhanceOnCapture;
        if (autoEnhanceOnCapture) {
            autoEnhancePhotoBtn.setText("\uD83E\uDE84 AUTO-MELHORIA AO TIRAR FOTO: ATIVADA");
            setButtonColor(autoEnhancePhotoBtn, "#0369A1");
            voicePlayer.playClip("melhoria_foto_ativada", true);
        } else {
            autoEnhancePhotoBtn.setText("\uD83E\uDE84 AUTO-MELHORIA AO TIRAR FOTO: DESATIVADA");
            setButtonColor(autoEnhancePhotoBtn, "#475569");
            voicePlayer.playClip("melhoria_foto_desativada", true);
        }
    }

    /**
     * Each toggle clears the streak, so re-arming needs fresh consecutive good passes.
     */
    private void toggleAutoSmartPhoto() {
        autoPhotoArmed = !autoPhotoArmed;
        autoPhotoGoodStreak = 0;
        if (autoPhotoArmed) {
            autoPhotoBtn.setText("\u2728 FOTO INTELIGENTE AUTOMÁTICA: ATIVADA (AGUARDANDO ENQUADRAMENTO)");
            setButtonColor(autoPhotoBtn, "#16A34A");
            voicePlayer.playClip("auto_foto_ativada", true);
        } else {
            autoPhotoBtn.setText("\u2728 FOTO INTELIGENTE AUTOMÁTICA: DESATIVADA");
            setButtonColor(autoPhotoBtn, "#0D9488");
            voicePlayer.playClip("auto_foto_cancelada", true);
        }
    }

    private void checkAutoSmartPhotoTrigger() {
        // Nothing happens while disarmed, during a countdown or while recording.
        if (!autoPhotoArmed || isCountingDownPhoto || videoRecorder.isRecording()) return;

        // A condição de foco perfeito requer: Rosto perfeitamente centrado, celular nivelado e luz boa
        boolean isFramingPerfect = isFaceCentered && isPhoneLevel && isLightGood;

        if (isFramingPerfect) {
            // Two good passes in a row are needed, about 0.84 s at the loop's 420 ms rate; any
            // failed pass resets the count.
            autoPhotoGoodStreak++;
            if (autoPhotoGoodStreak >= 2) {
                // MOMENTO EXATO DE CLICAR
                autoPhotoArmed = false;
                // The mode disarms itself before the countdown, so one arming gives one photo.
                autoPhotoGoodStreak = 0;
                autoPhotoBtn.setText("\u2728 FOTO INTELIGENTE AUTOMÁTICA: DESATIVADA");
                setButtonColor(autoPhotoBtn, "#0D9488");

                // Guidance stays quiet for the 2.5 s countdown, and the photo is taken after it.
                isCountingDownPhoto = true;
                voicePlayer.playClip("contagem_foto", true);

                mainHandler.postDelayed(() -> {
                    isCountingDownPhoto = false;
                    capturePhotoNow();
                }, 2500);
            }
        } else {
            autoPhotoGoodStreak = 0;
        }
    }

    /**
     * Tries a 1080 by 1920 readback of the view first, then the last snapshot, and shows a toast
     * if neither is available. Encoding and saving run on a new thread.
     */
    private void capturePhotoNow() {
        Bitmap frame = null;
        try {
            frame = textureView.getBitmap(1080, 1920);
        } catch (Exception ignored) {}

        if (frame == null) {
            frame = getSafePreviewFrame(720, 1280);
        }
        
        if (frame == null) {
            Toast.makeText(this, "Aguardando imagem da câmera...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shutter feedback plays on the main thread at once, before the save starts.
        voicePlayer.playShutterSound();
        voicePlayer.vibrateShort(60);

        Bitmap finalFrame = frame;
        new Thread(() -> {
            try {
                Bitmap toSave = finalFrame;
                String autoMsg = "";
                
                // Aplica Auto-Correção de Luz, Cor e Centralização se habilitado
                if (autoEnhanceOnCapture) {
                    // When enhancement returns a bitmap, it replaces the frame for saving and its
                    // summary is added to the spoken message.
                    AccessiblePhotoEditor.PhotoEditResult enhanced = AccessiblePhotoEditor.autoEnhancePhoto(finalFrame, true);
                    if (enhanced != null && enhanced.bitmap != null) {
                        toSave = enhanced.bitmap;
                        autoMsg = " " + enhanced.summary;
                    }
                }
                
                // Files are named to the millisecond, so two photos saved in the same second keep
                // two names.
                File outDir = getMediaOutputDir();
                String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
                File outFile = new File(outDir, "Foto_Astronaute_" + timeStr + ".jpg");
                
                // JPEG at quality 94; the stream is closed by try-with-resources even if compress
                // throws.
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    toSave.compress(Bitmap.CompressFormat.JPEG, 94, fos);
                    fos.flush();
                }
                
                // Only the enhanced copy is recycled here; the captured frame itself is left
                // alone.
                if (toSave != finalFrame && !toSave.isRecycled()) {
                    toSave.recycle();
                }
                
                // Faz o scan para a galeria nativa
                scanMediaFile(outFile);
                // Set on the worker thread; later share and enhance actions read it on the main
                // thread.
                lastCapturedPhotoFile = outFile;

                String finalAutoMsg = autoMsg;
                mainHandler.post(() -> {
                    Toast.makeText(this, "Foto salva na Galeria: " + outFile.getName(), Toast.LENGTH_SHORT).show();
                    if (!finalAutoMsg.isEmpty()) {
                        voicePlayer.speakDynamicText("Foto salva e melhorada automaticamente." + finalAutoMsg, true);
                    } else {
                        voicePlayer.playClip("foto_salva", true);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> Toast.makeText(this, "Erro ao salvar foto: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ================= MOTOR DE GRAVAÇÃO DE VÍDEO COM SUPORTE A PAUSA =================

    private void toggleVideoRecording() {
        // Either starts a recording to a new time-stamped file or stops the current one on a
        // worker thread.
        if (!videoRecorder.isRecording()) {
            // Inicia Novo Video Interno
            File outDir = getMediaOutputDir();
            // Video names use second precision, unlike photos.
            String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File vFile = new File(outDir, "Video_Astronaute_" + timeStr + ".mp4");

            voicePlayer.playClip("gravacao_iniciada", true);
            voicePlayer.vibrateShort(90);

            // getSafePreviewFrame is passed to the recorder as a method reference. While
            // recording, onSurfaceTextureUpdated refreshes the snapshot about every 38 ms.
            boolean startedOk = videoRecorder.startRecording(vFile, this::getSafePreviewFrame);
            if (startedOk) {
                recordVideoBtn.setText("\u23F9\uFE0F PARAR E SALVAR GRAVAÇÃO DE VÍDEO");
                setButtonColor(recordVideoBtn, "#991B1B");
                pauseVideoBtn.setVisibility(View.VISIBLE);
                pauseVideoBtn.setText("\u23F8\uFE0F PAUSAR GRAVAÇÃO DE VÍDEO");
                setButtonColor(pauseVideoBtn, "#D97706");
            } else {
                Toast.makeText(this, "Falha ao iniciar gravador de vídeo.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Parando Gravação
            recordVideoBtn.setEnabled(false);
            // The button is disabled until the worker finishes so a second tap cannot start a new
            // recording mid-stop.
            recordVideoBtn.setText("\u23F3 SALVANDO VÍDEO...");

            new Thread(() -> {
                // Stopping runs off the main thread. The file is handed to the media scanner only
                // on success, but the UI is reset either way.
                boolean success = videoRecorder.stopRecording();
                File finalFile = videoRecorder.getOutputFile();
                if (success && finalFile != null) {
                    scanMediaFile(finalFile);
                }
                mainHandler.post(() -> {
                    recordVideoBtn.setEnabled(true);
                    recordVideoBtn.setText("\uD83C\uDFA5 INICIAR GRAVAÇÃO DE VÍDEO");
                    setButtonColor(recordVideoBtn, "#DC2626");
                    pauseVideoBtn.setVisibility(View.GONE);
                    recordTimerTv.setText("VÍDEO SALVO NA GALERIA E NO EDITOR!");
                    voicePlayer.vibratePattern(new long[]{0, 70, 80, 70});
                    voicePlayer.playClip("gravacao_salva", true);
                    // The editor list is refreshed so the new video shows up even if the editor
                    // tab is not open.
                    refreshVideoFilesList();
                });
            }).start();
        }
    }

    /**
     * Does nothing unless recording. On pause the cue follows pauseRecording; on resume the cue
     * and vibration come before resumeRecording.
     */
    private void togglePauseResumeVideo() {
        if (!videoRecorder.isRecording()) return;
        if (!videoRecorder.isPaused()) {
            videoRecorder.pauseRecording();
            pauseVideoBtn.setText("\u25B6\uFE0F RETOMAR GRAVAÇÃO DE VÍDEO");
            setButtonColor(pauseVideoBtn, "#16A34A");
            voicePlayer.vibrateShort(60);
            voicePlayer.playClip("gravacao_pausada", true);
        } else {
            voicePlayer.playClip("gravacao_retomada", true);
            voicePlayer.vibrateShort(60);
            videoRecorder.resumeRecording();
            pauseVideoBtn.setText("\u23F8\uFE0F PAUSAR GRAVAÇÃO DE VÍDEO");
            setButtonColor(pauseVideoBtn, "#D97706");
        }
    }

    /**
     * Runs on each camera-tab tick; 125400 active ms gives 125 s, so 2 min and 5 s, shown as
     * 02:05.
     */
    private void updateRecordingTimerUi() {
        if (videoRecorder.isRecording()) {
            long activeMs = videoRecorder.getElapsedActiveMs();
            long sec = activeMs / 1000;
            long min = sec / 60;
            sec = sec % 60;
            String statusStr = videoRecorder.isPaused() ? "\u23F8\uFE0F GRAVAÇÃO PAUSADA" : "\uD83D\uDD34 GRAVANDO AO VIVO";
            String cam = isFrontCamera ? "FRONTAL" : "TRASEIRA";
            recordTimerTv.setText(String.format(Locale.US, "%s (%02d:%02d) - CÂMERA %s", statusStr, min, sec, cam));
        }
    }

    // ================= DESCRIÇÃO DE CENA COM IA (Gemini) =================

    private void describeSceneWithGemini() {
        // Uses the last preview snapshot, or stops with a toast if none is available yet.
        Bitmap frame = getSafePreviewFrame(360, 640);
        if (frame == null) {
            Toast.makeText(this, "Aguardando imagem da câmera...", Toast.LENGTH_SHORT).show();
            return;
        }

        voicePlayer.playClip("analisando_cena_ia", true);
        // The button is disabled until the worker posts back, so requests do not overlap.
        aiDescribeBtn.setEnabled(false);
        aiDescribeBtn.setText("\u23F3 ANALISANDO CENA COM IA GEMINI...");

        new Thread(() -> {
            String resultText = null;
            try {
                // The frame is sent as JPEG at quality 80, Base64 without line breaks, with the
                // camera side as a second field.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                
                JSONObject req = new JSONObject();
                req.put("jpegBase64", b64);
                req.put("cameraFacing", isFrontCamera ? "frontal selfie" : "traseira");

                // Connect timeout is 15 s and read timeout 25 s, so the worker can wait up to
                // about 40 s before falling back.
                HttpURLConnection c = (HttpURLConnection) new URL(DESCRIBE_SCENE_URL).openConnection();
                c.setRequestMethod("POST");
                c.setConnectTimeout(15000);
                c.setReadTimeout(25000);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setDoOutput(true);

                byte[] data = req.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(data);
                }

                // Only a 200 reply is read, and its description field is trimmed. Any other status
                // or exception leaves resultText null.
                if (c.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    br.close();
                    JSONObject res = new JSONObject(sb.toString());
                    resultText = res.optString("description", "").trim();
                }
            } catch (Exception ignored) {}

            // When the server gives nothing usable, the local summaries from the last analysis
            // pass are spoken instead.
            if (resultText == null || resultText.isEmpty()) {
                resultText = "Resumo local do sensor: " + lastFaceSummary + ". " + lastTiltSummary + ". " + lastLightSummary + ".";
            }

            final String outputDesc = resultText;
            // The description replaces the banner text only until the next analysis pass rewrites
            // it.
            mainHandler.post(() -> {
                aiDescribeBtn.setEnabled(true);
                aiDescribeBtn.setText("\uD83E\uDDE0 DESCREVER CENA COMPLETA COM IA GEMINI");
                statusBannerTv.setText("Descrição IA: " + outputDesc);
                voicePlayer.speakDynamicText(outputDesc, true);
            });
        }).start();
    }

    // ================= GERENCIADOR DE ARQUIVOS E MÍDIA (Interno + Galeria Pública) =================

    private File getMediaOutputDir() {
        // Tenta gravar na pasta pública (DCIM/MelvoLia), visível na Galeria nativa do celular
        File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MelvoLia");
        // mkdirs may fail quietly; the writability check below then decides whether to use the
        // app-specific folder.
        if (!publicDir.exists()) {
            publicDir.mkdirs();
        }
        if (publicDir.exists() && publicDir.canWrite()) {
            return publicDir;
        }
        
        // Fallback local privado (seguro sem permissões)
        File privateDir = new File(getExternalFilesDir(null), "MelvoLia");
        // The app-specific folder is created on demand and returned whether or not mkdirs
        // succeeds.
        if (!privateDir.exists()) {
            privateDir.mkdirs();
        }
        return privateDir;
    }

    /**
     * Asks the media scanner to index one existing file so it appears in gallery apps; missing
     * files and scanner errors are ignored.
     */
    private void scanMediaFile(File file) {
        if (file == null || !file.exists()) return;
        try {
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the list from both output folders, newest first by modification time, then loads
     * the selected entry without announcing it.
     */
    private void refreshVideoFilesList() {
        videoFilesList.clear();
        File publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "MelvoLia");
        File privateDir = new File(getExternalFilesDir(null), "MelvoLia");

        List<File> allVideos = new ArrayList<>();
        if (publicDir.exists()) {
            File[] pFiles = publicDir.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".mp4"));
            if (pFiles != null) allVideos.addAll(Arrays.asList(pFiles));
        }
        // The private folder is skipped when it is the same path as the public one, so no file is
        // listed twice.
        if (privateDir.exists() && !privateDir.equals(publicDir)) {
            File[] prFiles = privateDir.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".mp4"));
            if (prFiles != null) allVideos.addAll(Arrays.asList(prFiles));
        }

        // Ordena os vídeos do mais recente para o mais antigo
        Collections.sort(allVideos, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        videoFilesList.addAll(allVideos);

        // With no videos the labels show placeholders and the player keeps whatever it had.
        if (videoFilesList.isEmpty()) {
            selectedVideoIndex = 0;
            editorFileInfoTv.setText("Nenhum vídeo gravado ainda. Grave um vídeo na Aba 1 ou escolha da Galeria.");
            editorTrimInfoTv.setText("Corte marcado: --");
        } else {
            // Out-of-range selections reset to the newest file; callers that save a new file set
            // the index to 0 first for the same effect.
            if (selectedVideoIndex >= videoFilesList.size()) {
                selectedVideoIndex = 0;
            }
            loadSelectedVideoIntoEditor(false);
        }
    }

    private void selectRelativeVideo(int direction) {
        if (videoFilesList.isEmpty()) {
            voicePlayer.speakDynamicText("Nenhum vídeo na lista do editor.", true);
            return;
        }
        // Wraps around both ends; with 3 videos, index 0 and direction -1 gives (0 - 1 + 3) % 3 =
        // 2.
        selectedVideoIndex = (selectedVideoIndex + direction + videoFilesList.size()) % videoFilesList.size();
        loadSelectedVideoIntoEditor(true);
    }

    private void loadSelectedVideoIntoEditor(boolean announceAudio) {
        // Returns without change if the list is empty or the index is out of range.
        if (videoFilesList.isEmpty() || selectedVideoIndex < 0 || selectedVideoIndex >= videoFilesList.size()) return;
        File f = videoFilesList.get(selectedVideoIndex);
        // Duration comes from file metadata now; the player's prepared callback may replace it
        // with its own value later.
        currentVideoDurationMs = AccessibleVideoEditor.getVideoDurationMs(f);
        // Selecting a video always resets the trim range to the whole clip.
        trimStartMs = 0;
        trimEndMs = currentVideoDurationMs;

        String durSec = String.format(Locale.US, "%.1f", currentVideoDurationMs / 1000.0);
        String txt = "Vídeo " + (selectedVideoIndex + 1) + " de " + videoFilesList.size() + ":\n" + f.getName() + " (Duração: " + durSec + " segundos)";
        editorFileInfoTv.setText(txt);
        updateEditorTrimLabel();

        try {
            editorVideoView.stopPlayback();
            editorVideoView.setVideoPath(f.getAbsolutePath());
            // Playback is positioned 100 ms in; the play button label is reset because
            // stopPlayback ended any playback.
            editorVideoView.seekTo(100);
            editorPlayPauseBtn.setText("\u25B6\uFE0F REPRODUZIR VÍDEO NO EDITOR");
        } catch (Exception ignored) {}

        if (announceAudio) {
            voicePlayer.speakDynamicText("Selecionado vídeo " + (selectedVideoIndex + 1) + " de " + videoFilesList.size() + ". Duração: " + durSec + " segundos.", true);
        }
    }

    // ================= CONTROLE DE PLAYBACK NO EDITOR =================

    private void toggleEditorPlayPause() {
        if (videoFilesList.isEmpty()) {
            voicePlayer.speakDynamicText("Grave ou escolha um vídeo primeiro.", true);
            return;
        }
        // Pausing speaks the current position in whole seconds.
        if (editorVideoView.isPlaying()) {
            editorVideoView.pause();
            editorPlayPauseBtn.setText("\u25B6\uFE0F REPRODUZIR VÍDEO NO EDITOR");
            int sec = editorVideoView.getCurrentPosition() / 1000;
            voicePlayer.speakDynamicText("Pausado aos " + sec + " segundos.", true);
        } else {
            editorVideoView.start();
            editorPlayPauseBtn.setText("\u23F8\uFE0F PAUSAR VÍDEO NO EDITOR");
        }
    }

    /**
     * Moves by deltaMs and speaks the new position; from 3000 ms a -5000 step clamps to 0.
     */
    private void seekEditorBy(int deltaMs) {
        if (videoFilesList.isEmpty()) return;
        int currentPos = editorVideoView.getCurrentPosition();
        // Falls back to the metadata duration while the player reports no duration yet.
        int maxDur = editorVideoView.getDuration() > 0 ? editorVideoView.getDuration() : (int) currentVideoDurationMs;
        int nextPos = Math.max(0, Math.min(maxDur, currentPos + deltaMs));
        editorVideoView.seekTo(nextPos);
        String secTxt = String.format(Locale.US, "%.1f", nextPos / 1000.0);
        voicePlayer.speakDynamicText("Posição: " + secTxt + " segundos.", true);
    }

    /**
     * Runs from the framing loop only on the editor tab and only during playback, so the trim
     * label shows live position there.
     */
    private void updateEditorPlaybackUi() {
        if (isCameraTabActive || editorVideoView == null || !editorVideoView.isPlaying()) return;
        int posMs = editorVideoView.getCurrentPosition();
        int durMs = editorVideoView.getDuration() > 0 ? editorVideoView.getDuration() : (int) currentVideoDurationMs;
        String txt = String.format(Locale.US, "Reproduzindo: %.1fs de %.1fs | Corte: %.1fs até %.1fs", posMs/1000.0, durMs/1000.0, trimStartMs/1000.0, trimEndMs/1000.0);
        editorTrimInfoTv.setText(txt);
    }

    // ================= CONTROLE DE CORTAR VÍDEO NO EDITOR =================

    private void markTrimStartHere() {
        // Takes the player's current position as the start. If the end is now 500 ms or less after
        // it, the end resets to the full duration; start 10000 with end 10300 resets.
        if (videoFilesList.isEmpty()) return;
        long pos = editorVideoView.getCurrentPosition();
        trimStartMs = Math.max(0, pos);
        if (trimEndMs <= trimStartMs + 500) {
            trimEndMs = currentVideoDurationMs;
        }
        updateEditorTrimLabel();
        voicePlayer.playClip("inicio_corte_marcado", true);
    }

    private void markTrimEndHere() {
        if (videoFilesList.isEmpty()) return;
        // A position within 400 ms after the start, or before it, sets the end to the full clip
        // instead of a too-short range.
        long pos = editorVideoView.getCurrentPosition();
        if (pos <= trimStartMs + 400) {
            trimEndMs = currentVideoDurationMs;
        } else {
            trimEndMs = pos;
        }
        updateEditorTrimLabel();
        voicePlayer.playClip("fim_corte_marcado", true);
    }

    private void updateEditorTrimLabel() {
        String t1 = String.format(Locale.US, "%.1f", trimStartMs / 1000.0);
        String t2 = String.format(Locale.US, "%.1f", trimEndMs / 1000.0);
        editorTrimInfoTv.setText("Corte marcado: Início em " + t1 + "s | Fim em " + t2 + "s");
    }

    /**
     * Copies the trim range on the main thread, checks its length, then writes a new time-stamped
     * file on a worker and selects the newest file on success.
     */
    private void executeTrimVideo() {
        if (videoFilesList.isEmpty()) return;
        File src = videoFilesList.get(selectedVideoIndex);
        long start = trimStartMs;
        // An end not after the start falls back to the clip duration.
        long end = trimEndMs > start ? trimEndMs : currentVideoDurationMs;

        // Ranges shorter than 500 ms are refused before any work starts.
        if (end - start < 500) {
            voicePlayer.speakDynamicText("O trecho de corte precisa ter pelo menos meio segundo.", true);
            return;
        }

        voicePlayer.playClip("processando_video", true);
        new Thread(() -> {
            String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dest = new File(getMediaOutputDir(), "Video_Cortado_" + timeStr + ".mp4");
            
            // The source file is left in place; the result is a separate file in the output
            // folder.
            boolean ok = AccessibleVideoEditor.trimVideo(src, dest, start, end);
            if (ok) scanMediaFile(dest);
            
            mainHandler.post(() -> {
                if (ok) {
                    voicePlayer.playClip("video_editado_sucesso", true);
                    selectedVideoIndex = 0;
                    refreshVideoFilesList();
                } else {
                    voicePlayer.speakDynamicText("Não foi possível cortar este vídeo.", true);
                }
            });
        }).start();
    }

    // ================= CONTROLE DE NARRAÇÃO E JUNTAR =================

    private void toggleEditorVoiceover() {
        // The first tap announces the narration and starts capture 1.3 s later; the second tap, or
        // the end of the clip, saves and merges.
        if (videoFilesList.isEmpty()) return;
        if (!videoEditor.isRecordingVoiceover()) {
            // Anuncia e, após breve pausa, inicia a gravação do microfone e a reprodução do vídeo
            voicePlayer.playClip("narracao_iniciada", true);
            mainHandler.postDelayed(() -> {
                // The narration is captured into the cache folder. If capture fails to start,
                // nothing changes and the button keeps its first label.
                boolean started = videoEditor.startVoiceoverCapture(getCacheDir());
                if (started) {
                    editorVoiceoverBtn.setText("\u23F9\uFE0F PARAR E SALVAR NARRAÇÃO DE VOZ NO VÍDEO");
                    setButtonColor(editorVoiceoverBtn, "#DC2626");
                    // The clip is played from the start so the narration lines up with it from 0.
                    editorVideoView.seekTo(0);
                    editorVideoView.start(); // Dispara reprodução do vídeo para o usuário assistir enquanto fala
                }
            }, 1300);
        } else {
            finishAndMergeVoiceover();
        }
    }

    /**
     * Guarded so the completion listener and the stop tap cannot both merge. It pauses playback
     * and hands the source and a new destination to the editor on a worker thread.
     */
    private void finishAndMergeVoiceover() {
        if (!videoEditor.isRecordingVoiceover() || videoFilesList.isEmpty()) return;
        
        try {
            if (editorVideoView.isPlaying()) {
                editorVideoView.pause();
            }
        } catch (Exception ignored) {}

        // The source is fixed here, at stop time, so changing the selection while merging does not
        // change which file is used.
        File src = videoFilesList.get(selectedVideoIndex);
        editorVoiceoverBtn.setEnabled(false);
        editorVoiceoverBtn.setText("\u23F3 SALVANDO NARRAÇÃO NO VÍDEO...");

        new Thread(() -> {
            String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dest = new File(getMediaOutputDir(), "Video_Narrado_" + timeStr + ".mp4");
            
            boolean ok = videoEditor.stopVoiceoverAndMerge(src, dest);
            if (ok) scanMediaFile(dest);
            
            mainHandler.post(() -> {
                editorVoiceoverBtn.setEnabled(true);
                editorVoiceoverBtn.setText("\uD83C\uDF99\uFE0F GRAVAR NARRAÇÃO DE VOZ POR CIMA DESTE VÍDEO");
                setButtonColor(editorVoiceoverBtn, "#D97706");
                if (ok) {
                    voicePlayer.playClip("narracao_concluida", true);
                    selectedVideoIndex = 0;
                    refreshVideoFilesList();
                } else {
                    voicePlayer.speakDynamicText("Erro ao mesclar a narração de voz com o vídeo.", true);
                }
            });
        }).start();
    }

    private void showMergeVideoDialog() {
        // Needs at least two videos in the list.
        if (videoFilesList.size() < 2) {
            voicePlayer.speakDynamicText("Você precisa ter pelo menos dois vídeos gravados para juntar.", true);
            return;
        }

        // The current selection is captured now and goes first; the dialog lists every video, the
        // current one included.
        File base = videoFilesList.get(selectedVideoIndex);
        List<File> options = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < videoFilesList.size(); i++) {
            File f = videoFilesList.get(i);
            options.add(f);
            // Each label reads the file's duration from metadata on the main thread while the
            // dialog is built.
            long dSec = AccessibleVideoEditor.getVideoDurationMs(f) / 1000;
            labels.add("Vídeo " + (i + 1) + ": " + f.getName() + " (" + dSec + "s)");
        }

        new AlertDialog.Builder(this)
                .setTitle("Escolha o 2º vídeo para juntar após o vídeo atual:")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    File f2 = options.get(which);
                    voicePlayer.playClip("processando_video", true);
                    new Thread(() -> {
                        String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                        File merged = new File(getMediaOutputDir(), "Video_Juntado_" + timeStr + ".mp4");
                        List<File> toCat = new ArrayList<>();
                        toCat.add(base);
                        toCat.add(f2);
                        // Joins the two files in list order, base then the picked file, into one
                        // new file.
                        boolean ok = AccessibleVideoEditor.concatVideos(toCat, merged);
                        if (ok) scanMediaFile(merged);
                        mainHandler.post(() -> {
                            if (ok) {
                                voicePlayer.playClip("videos_juntados_sucesso", true);
                                selectedVideoIndex = 0;
                                refreshVideoFilesList();
                            } else {
                                voicePlayer.speakDynamicText("Não foi possível juntar os dois vídeos.", true);
                            }
                        });
                    }).start();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Runs silence removal with a 1100 ms threshold on a worker thread; the result tells apart
     * failure, no change and success.
     */
    private void executeAutoEditVideo() {
        if (videoFilesList.isEmpty()) {
            voicePlayer.speakDynamicText("Nenhum vídeo selecionado no editor.", true);
            return;
        }
        File src = videoFilesList.get(selectedVideoIndex);
        voicePlayer.playClip("processando_video", true);
        new Thread(() -> {
            String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dest = new File(getMediaOutputDir(), "Video_AutoEditado_" + timeStr + ".mp4");
            
            // Remove silêncios e pontas mortas com limiar de silêncio de 1.1 segundos
            AccessibleVideoEditor.AutoVideoResult res = AccessibleVideoEditor.autoEditVideoRemoveSilence(src, dest, 1100);
            // The new file is scanned and selected only when something was removed.
            if (res.success && res.changed) {
                scanMediaFile(dest);
            }
            
            mainHandler.post(() -> {
                if (!res.success) {
                    voicePlayer.speakDynamicText("Não foi possível editar este vídeo automaticamente.", true);
                } else if (!res.changed) {
                    voicePlayer.playClip("sem_silencio_encontrado", true);
                } else {
                    selectedVideoIndex = 0;
                    refreshVideoFilesList();
                    // The removed time is spoken to one decimal place; 3450 ms is read as 3.5 s.
                    String removedSec = String.format(Locale.US, "%.1f", res.removedMs / 1000.0);
                    voicePlayer.speakDynamicText("Edição automática concluída! Foram removidos " + removedSec + " segundos de silêncio e pontas mortas.", true);
                }
            });
        }).start();
    }

    private void executeAutoEnhanceLastPhoto() {
        if (lastCapturedPhotoFile == null || !lastCapturedPhotoFile.exists()) {
            // Procura a foto mais recente na pasta de saída para editar
            File outDir = getMediaOutputDir();
            // Without a remembered photo, the newest .jpg in the current output folder is used.
            File[] photos = outDir.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".jpg"));
            if (photos != null && photos.length > 0) {
                Arrays.sort(photos, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
                lastCapturedPhotoFile = photos[0];
            }
        }

        if (lastCapturedPhotoFile == null || !lastCapturedPhotoFile.exists()) {
            voicePlayer.speakDynamicText("Nenhuma foto encontrada. Tire uma foto primeiro ou escolha da galeria.", true);
            return;
        }

        // The chosen file is left unchanged; a new enhanced copy is written next to it.
        enhancePhotoFileInBackground(lastCapturedPhotoFile);
    }

    /**
     * Decodes the file at full size, enhances it, and saves the result as a new JPEG; each failure
     * step speaks its own message.
     */
    private void enhancePhotoFileInBackground(File photoFile) {
        voicePlayer.playClip("editando_foto_auto", true);
        new Thread(() -> {
            try {
                Bitmap original = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                if (original == null) {
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Não foi possível abrir esta foto.", true));
                    return;
                }

                // Executa a melhoria automática da foto (Luz + Centralização)
                AccessiblePhotoEditor.PhotoEditResult processed = AccessiblePhotoEditor.autoEnhancePhoto(original, true);
                // The original is recycled once the enhanced bitmap exists; the summary is kept
                // for the message.
                original.recycle();

                if (processed == null || processed.bitmap == null) {
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Erro ao processar a foto.", true));
                    return;
                }

                // Salva a foto como nova versão melhorada
                String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                // Enhanced photos get second-precision names in the same output folder.
                File outFile = new File(getMediaOutputDir(), "Foto_Melhorada_" + timeStr + ".jpg");
                
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    processed.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    fos.flush();
                }
                processed.bitmap.recycle();

                scanMediaFile(outFile);
                // The enhanced copy becomes the photo that share and enhance use next.
                lastCapturedPhotoFile = outFile;

                mainHandler.post(() -> {
                    Toast.makeText(this, "Foto melhorada salva: " + outFile.getName(), Toast.LENGTH_SHORT).show();
                    voicePlayer.speakDynamicText("Foto melhorada e salva na galeria! " + processed.summary, true);
                });
            } catch (Exception e) {
                mainHandler.post(() -> voicePlayer.speakDynamicText("Erro ao salvar a foto melhorada.", true));
            }
        }).start();
    }

    /**
     * Opens the system picker for any image type; the result comes back in onActivityResult with
     * REQ_PICK_GALLERY_PHOTO.
     */
    private void pickPhotoFromSystemGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Escolher Foto da Galeria para Melhorar"), REQ_PICK_GALLERY_PHOTO);
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir a galeria de fotos.", Toast.LENGTH_SHORT).show();
        }
    }

    private void executeSpeedOrMute(float speed, boolean mute, String prefix) {
        if (videoFilesList.isEmpty()) return;
        File src = videoFilesList.get(selectedVideoIndex);
        voicePlayer.playClip("processando_video", true);
        new Thread(() -> {
            String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // The prefix names the effect, so a 0.5x run writes a file starting
            // Video_CameraLenta_.
            File dest = new File(getMediaOutputDir(), "Video_" + prefix + "_" + timeStr + ".mp4");
            // Speed and mute go through one call; mute passes speed 1.0 with mute true.
            boolean ok = AccessibleVideoEditor.changeSpeedOrMute(src, dest, speed, mute);
            if (ok) scanMediaFile(dest);
            mainHandler.post(() -> {
                if (ok) {
                    voicePlayer.playClip("video_editado_sucesso", true);
                    selectedVideoIndex = 0;
                    refreshVideoFilesList();
                } else {
                    voicePlayer.speakDynamicText("Erro ao processar o vídeo.", true);
                }
            });
        }).start();
    }

    // ================= IMPORTAÇÃO DE VÍDEO DA GALERIA DO CELULAR =================

    private void pickVideoFromSystemGallery() {
        // Only MP4 is offered, matching the .mp4 filter refreshVideoFilesList uses for the editor
        // list.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/mp4");
            startActivityForResult(Intent.createChooser(intent, "Escolher Vídeo MP4 da Galeria"), REQ_PICK_GALLERY_VIDEO);
        } catch (Exception e) {
            Toast.makeText(this, "Não foi possível abrir a galeria.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results fall through both branches and do nothing.
        if (requestCode == REQ_PICK_GALLERY_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri pickedUri = data.getData();
            voicePlayer.playClip("processando_video", true);

            new Thread(() -> {
                try {
                    String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                    File dest = new File(getMediaOutputDir(), "Video_Importado_" + timeStr + ".mp4");
                    // The picked content is copied into the output folder so the editor can work
                    // on a plain file.
                    InputStream is = getContentResolver().openInputStream(pickedUri);
                    if (is != null) {
                        // Both streams close when the copy ends; a null stream leaves the worker
                        // silently.
                        try (is; FileOutputStream fos = new FileOutputStream(dest)) {
                            byte[] buf = new byte[16384];
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                        }

                        scanMediaFile(dest);
                        mainHandler.post(() -> {
                            selectedVideoIndex = 0;
                            refreshVideoFilesList();
                            voicePlayer.speakDynamicText("Vídeo importado da galeria e pronto para edição!", true);
                        });
                        // Returning here skips the error path; only exceptions reach the catch
                        // below.
                        return;
                    }
                } catch (Exception e) {
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Erro ao importar vídeo da galeria.", true));
                }
            }).start();
        } else if (requestCode == REQ_PICK_GALLERY_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri pickedUri = data.getData();
            voicePlayer.playClip("editando_foto_auto", true);

            new Thread(() -> {
                try {
                    InputStream is = getContentResolver().openInputStream(pickedUri);
                    if (is != null) {
                        // The size is read first; a large photo is decoded at a power-of-two
                        // fraction, at most 1920 px on its long side, so it and its enhanced copy
                        // fit in memory.
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, opts);
                        is.close();
                        // A 4000 by 3000 photo steps through sample sizes 1, 2, 4 and stops at 4
                        // because 4000/4 = 1000 is not over 1920, giving 1000 by 750.
                        opts.inSampleSize = 1;
                        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1920) opts.inSampleSize *= 2;
                        opts.inJustDecodeBounds = false;
                        is = getContentResolver().openInputStream(pickedUri);
                        // The stream is opened a second time because the bounds pass already read
                        // the first one through.
                        Bitmap bmp = BitmapFactory.decodeStream(is, null, opts);
                        is.close();
                        if (bmp != null) {
                            AccessiblePhotoEditor.PhotoEditResult proc = AccessiblePhotoEditor.autoEnhancePhoto(bmp, true);
                            // The decoded input is recycled once the enhanced result exists.
                            bmp.recycle();
                            if (proc != null && proc.bitmap != null) {
                                String timeStr = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                                File outFile = new File(getMediaOutputDir(), "Foto_Melhorada_" + timeStr + ".jpg");
                                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                    proc.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                    fos.flush();
                                }
                                proc.bitmap.recycle();

                                scanMediaFile(outFile);
                                lastCapturedPhotoFile = outFile;

                                mainHandler.post(() -> {
                                    voicePlayer.speakDynamicText("Foto da galeria melhorada e salva! " + proc.summary, true);
                                });
                                return;
                            }
                        }
                    }
                    // Reached when the stream, decode or enhancement returned null.
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Não foi possível melhorar a foto escolhida.", true));
                } catch (Exception e) {
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Erro ao abrir foto da galeria.", true));
                }
            }).start();
        }
    }

    // ================= COMPARTILHAR VÍDEO/FOTO & EXCLUIR =================

    private void shareCurrentVideo() {
        // Shares the selected video through a content URI built only from the file's name, with
        // read access granted to the receiving app.
        if (videoFilesList.isEmpty()) {
            voicePlayer.speakDynamicText("Nenhum vídeo selecionado para compartilhar.", true);
            return;
        }
        File f = videoFilesList.get(selectedVideoIndex);
        try {
            Uri uri = Uri.parse("content://com.melvolia.apkprovider/media/" + f.getName());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("video/mp4");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // Read permission on the URI is granted to the app the user picks in the chooser.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Compartilhar Vídeo"));
        } catch (Exception e) {
            Toast.makeText(this, "Erro ao compartilhar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void shareLastPhoto() {
        if (lastCapturedPhotoFile == null || !lastCapturedPhotoFile.exists()) {
            // Ou procura a mais recente na pasta de saída
            File outDir = getMediaOutputDir();
            // Without a remembered photo, the newest .jpg in the output folder is shared.
            File[] photos = outDir.listFiles((dir, name) -> name.toLowerCase(Locale.US).endsWith(".jpg"));
            if (photos != null && photos.length > 0) {
                Arrays.sort(photos, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
                lastCapturedPhotoFile = photos[0];
            }
        }

        if (lastCapturedPhotoFile == null || !lastCapturedPhotoFile.exists()) {
            voicePlayer.speakDynamicText("Nenhuma foto encontrada para compartilhar.", true);
            return;
        }

        try {
            // The photo URI uses the same name-only path scheme as the video share.
            Uri uri = Uri.parse("content://com.melvolia.apkprovider/media/" + lastCapturedPhotoFile.getName());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, "Compartilhar Foto"));
        } catch (Exception e) {
            Toast.makeText(this, "Erro ao compartilhar foto: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmDeleteCurrentVideo() {
        if (videoFilesList.isEmpty()) return;
        File f = videoFilesList.get(selectedVideoIndex);
        new AlertDialog.Builder(this)
                .setTitle("Excluir Vídeo?")
                .setMessage("Deseja excluir o arquivo " + f.getName() + "?")
                .setPositiveButton("Sim, Excluir", (dialog, which) -> {
                    // Playback stops before the delete so the player no longer holds the file; the
                    // list is then rebuilt and the selection checked against its new size.
                    try { editorVideoView.stopPlayback(); } catch (Exception ignored) {}
                    f.delete();
                    refreshVideoFilesList();
                    voicePlayer.speakDynamicText("Vídeo excluído.", true);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ================= ATUALIZAÇÃO AUTOMÁTICA OTA =================

    private void checkRemoteUpdate(boolean showToastAndDialog) {
        // Runs on a worker thread. When showToastAndDialog is false, as at startup, it speaks only
        // when a newer version exists.
        new Thread(() -> {
            try {
                // The installed versionCode is compared against the remote one.
                int curCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // The current time is added as a query value so each check uses a different URL.
                URL url = new URL(VERSION_URL + "?t=" + System.currentTimeMillis());
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                if (c.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String l;
                    while ((l = br.readLine()) != null) sb.append(l);
                    br.close();
                    JSONObject res = new JSONObject(sb.toString());
                    // Missing fields fall back to version 1, version name 1.0.0, an apk path under
                    // backendUrl, and an empty note.
                    int remoteCode = res.optInt("versionCode", 1);
                    String vName = res.optString("versionName", "1.0.0");
                    String apkUrl = res.optString("apkUrl", backendUrl + "/MelvoLia.apk");
                    String desc = res.optString("notes", "");

                    // Only a strictly larger remote code prompts an update; an equal code is
                    // reported as up to date on a manual check.
                    if (remoteCode > curCode) {
                        mainHandler.post(() -> promptInstallUpdate(vName, apkUrl, desc));
                    } else if (showToastAndDialog) {
                        mainHandler.post(() -> voicePlayer.speakDynamicText("Você já está na versão mais recente da Astronaute Câmera: versão " + vName, true));
                    }
                }
            } catch (Exception e) {
                if (showToastAndDialog) {
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Não foi possível verificar atualizações no momento.", true));
                }
            }
        }).start();
    }

    /**
     * Speaks the new version and shows a dialog with the notes; only the positive button starts
     * the download.
     */
    private void promptInstallUpdate(String newVer, String apkUrl, String desc) {
        voicePlayer.speakDynamicText("Nova atualização disponível da Astronaute Câmera versão " + newVer + ". Toque em Atualizar Agora.", true);
        new AlertDialog.Builder(this)
                .setTitle("Atualização Disponível: v" + newVer)
                .setMessage(desc)
                .setPositiveButton("Atualizar Agora", (dialog, which) -> {
                    downloadAndInstallApk(apkUrl);
                })
                .setNegativeButton("Depois", null)
                .show();
    }

    /**
     * Downloads to a fixed cache file, checks it, then installs through the content URI or first
     * sends the user to allow unknown sources.
     */
    private void downloadAndInstallApk(String apkUrl) {
        voicePlayer.speakDynamicText("Baixando atualização da Astronaute Câmera, aguarde...", true);
        new Thread(() -> {
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);

                // Each download overwrites the same cache file name.
                File cacheApk = new File(getCacheDir(), "update_camera.apk");
                try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(cacheApk)) {
                    byte[] b = new byte[16384];
                    int l;
                    while ((l = is.read(b)) != -1) {
                        fos.write(b, 0, l);
                    }
                }

                // A file that fails the signature and package check is deleted and reported as a
                // download error.
                if (!isSignedLikeInstalledApp(cacheApk)) {
                    cacheApk.delete();
                    mainHandler.post(() -> voicePlayer.speakDynamicText("Erro ao baixar atualização.", true));
                    return;
                }

                mainHandler.post(() -> {
                    // Without install permission, the settings page opens and the install does not
                    // start; the user has to tap update again afterwards.
                    if (!getPackageManager().canRequestPackageInstalls()) {
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                        startActivity(permIntent);
                    } else {
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        Uri apkUri = Uri.parse("content://com.melvolia.apkprovider/update_camera.apk");
                        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(installIntent);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> voicePlayer.speakDynamicText("Erro ao baixar atualização.", true));
            }
        }).start();
    }

    /**
     * True only when the archive has the same package name as this app and its full set of
     * signatures equals the installed one. Any exception gives false.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // GET_SIGNATURES is requested for both the archive and the installed package so the
            // two lists can be compared.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) return false;
            // Comparing as sets ignores order, so the same signatures listed in another order
            // still match.
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    // ================= SENSOR ACELEROMETER LISTENER =================

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each axis moves a quarter of the way toward the new reading; from 0 with 9.8 readings Z
        // goes 2.45, 4.29, 5.66, so a sudden flip takes several events to cross the 7.2 limit.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Filtragem passa-baixa simples para leituras estáveis no nivelamento de celular
            accelX = accelX * 0.75f + event.values[0] * 0.25f;
            accelY = accelY * 0.75f + event.values[1] * 0.25f;
            accelZ = accelZ * 0.75f + event.values[2] * 0.25f;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // ================= ESTADOS DO CICLO DE VIDA DA ATIVIDADE =================

    @Override
    protected void onResume() {
        // The listener is registered here and removed in onPause, so tilt stops updating in the
        // background and the last filtered values stay.
        super.onResume();
        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        // onPause closed the camera and its thread; reopening here starts a new background thread
        // through openCameraOnTexture.
        if (activeSurfaceTexture != null && cameraDevice == null) {
            openCameraOnTexture(activeSurfaceTexture);
        }
    }

    @Override
    protected void onPause() {
        // Leaving the foreground stops the accelerometer, ends any recording and closes the camera
        // and its thread, in that order.
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // Recording does not survive leaving the foreground; stopRecording runs on the main thread
        // here, and the saved file and the buttons are handled as after the stop button.
        if (videoRecorder.isRecording()) {
            if (videoRecorder.stopRecording()) scanMediaFile(videoRecorder.getOutputFile());
            recordVideoBtn.setText("\uD83C\uDFA5 INICIAR GRAVAÇÃO DE VÍDEO");
            setButtonColor(recordVideoBtn, "#DC2626");
            pauseVideoBtn.setVisibility(View.GONE);
            recordTimerTv.setText("VÍDEO SALVO NA GALERIA E NO EDITOR!");
        }
        // The camera thread is stopped after the device is closed, so the close callbacks can
        // still run on it.
        releaseCamera();
        stopCameraBgThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the framing loop and every pending delayed action, such as the photo countdown
        // and the voiceover start, before the camera and voice player are released.
        mainHandler.removeCallbacksAndMessages(null);
        releaseCamera();
        if (voicePlayer != null) {
            voicePlayer.release();
        }
    }
}
