/*
 * Builds one OkHttp request per instance and sends it asynchronously. The private constructor
 * stores every input and then calls buildRequest. That method makes a client with 10 s connect and
 * 20 s read timeouts, picks the body, sets the url and headers, and builds the Request, so execute
 * only has to enqueue it. File inputs go through prepareBody without consulting method; otherwise
 * the method chooses between query parameters and a JSON or form body. Single-file uploads are
 * wrapped in ProgressRequestBody, so progress is posted to the main thread as bytes are written.
 */
package com.daltatro.ips.blockchain.ui.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

class RequestUtil {
    private Request request;
    private OkHttpClient client;
    private String method;
    private String url;
    private String jsonBody;
    private File file;
    private List<File> files;
    private String fileKey;
    private Map<String, File> fileMap;
    private String mediaType;//上传的文件类型
    private Map<String, String> params;
    private Map<String, String> headers;
    private CallBackUtil callBack;
    private Request.Builder requestBuilder;

    RequestUtil(String method, String url, Map<String, String> params, Map<String, String> headers, CallBackUtil callBack) {
        // Used for GET and form posts: jsonBody and every file field are null, so buildRequest
        // takes the non-file path.
        this(method, url, null, null, null, null, null, null, params, headers, callBack);
    }

    /**
     * Used for JSON posts: params stay null, so buildBody sends jsonBody or, if it is empty, an
     * empty form.
     */
    RequestUtil(String method, String url, String jsonBody, Map<String, String> headers, CallBackUtil callBack) {
        this(method, url, jsonBody, null, null, null, null, null, null, headers, callBack);
    }

    private RequestUtil(String method, String url, String jsonBody, File file, List<File> files, String fileKey, Map<String, File> fileMap, String mediaType, Map<String, String> params, Map<String, String> headers, CallBackUtil callBack) {
        this.method = method;
        this.url = url;
        this.jsonBody = jsonBody;
        this.file = file;
        this.files = files;
        this.fileKey = fileKey;
        this.fileMap = fileMap;
        this.mediaType = mediaType;
        this.params = params;
        this.headers = headers;
        this.callBack = callBack;
        //必要流程，用于创建okhttp核心对象
        buildRequest();
    }

    private void buildRequest() {
        // A new client is built for each request, so no connection pool or dispatcher is shared
        // between calls made through this class.
        client = new OkHttpClient.Builder()//建造者模式，构造okhttp中的client对象
                //连接超时时间
                .connectTimeout(10, TimeUnit.SECONDS).
                        //读取数据超时时间
                                readTimeout(20, TimeUnit.SECONDS).
                build();
        //创建请求的构建对象
        requestBuilder = new Request.Builder();

        //包含文件的情况下
        if (file != null || files != null || fileMap != null) {
            // prepareBody ignores method; each file branch that attaches a body attaches it with
            // post.
            prepareBody();
        } else {
            //非文件的情况
            switch (method) {
                // A method matching none of these cases sets no body, so the builder keeps its
                // default GET.
                case "GET":
                    // This rewrites the url field, which is why the url is given to the builder
                    // only after this switch.
                    appendQueryParams();
                    break;
                case "POST":
                    requestBuilder.post(buildBody());
                    break;
                case "PUT":
                    requestBuilder.put(buildBody());
                    break;
                case "DELETE":
                    requestBuilder.delete(buildBody());
                    break;
            }
        }
        //添加进url
        requestBuilder.url(url);
        //添加header
        if (headers != null) {
            addHeaders();
        }
        //生成请求
        request = requestBuilder.build();
    }

    /**
     * 如果是json的数据，
     * 和post通过新建一个formbody，
     * field的名字和值，添加进formbody
     */
    private RequestBody buildBody() {
        // A non-empty jsonBody wins over params; otherwise params become form fields, e.g.
        // {name=a} is sent as name=a with a form-urlencoded type, and null params give an empty
        // form body.
        if (!TextUtils.isEmpty(jsonBody)) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
        }
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
        }
        return builder.build();
    }

    /**
     * 参数在url后添加参数，
     * 也是判断是否为空，
     * 内部遍历key值，添加进query中
     */
    private void appendQueryParams() {
        if (params != null) {
            // Example: params {a=1, b=2} turn /p into /p?a=1&b=2, in the map's iteration order,
            // with values URL-encoded. An empty map adds "?" and strips it again, so the url
            // stays the same.
            url += "?";
            for (String key : params.keySet()) {
                // Only values are encoded; keys are inserted as given.
                url += key + "=" + Uri.encode(params.get(key)) + "&";
            }
            url = url.substring(0, url.length() - 1);
        }
    }

    private void prepareBody() {
        //单文件with携带普通字段
        if (file != null) {
            // A bare file becomes the whole request body, and with params it is sent as one
            // multipart part named fileKey after the plain fields; both are wrapped for progress.
            if (params == null) {
                buildFileBody();
            } else {
                buildSingleFileMultipart();
            }
        } else if (files != null) {
            //多文件,带有普通字段
            buildMultiFileMultipart();
        } else if (fileMap != null) {
            //多文件,带有普通字段,文件和字段是成对出现的
            buildMapFileMultipart();
        }
    }

    private void buildFileBody() {
        // A missing file attaches no body, so the request keeps the builder's default GET with no
        // content.
        if (file != null && file.exists()) {
            RequestBody body = RequestBody.create(MediaType.parse(mediaType), file);
            requestBuilder.post(new ProgressRequestBody(body, callBack));
        }
    }

    private void buildSingleFileMultipart() {
        if (params != null && file != null) {
            //建造者模式
            MultipartBody.Builder builder = new MultipartBody.Builder();
            //设置类型，指定为表单格式
            builder.setType(MultipartBody.FORM);
            //对参数的处理，添加到先前的builder里面
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key));
            }
            //file携带的参数，封装进去
            builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(mediaType), file));
            //添加携带进度条的方式
            requestBuilder.post(new ProgressRequestBody(builder.build(), callBack));
        }
    }

    private void buildMultiFileMultipart() {
        if (files != null) {
            //建造者模式（多部分组合）
            MultipartBody.Builder builder = new MultipartBody.Builder();
            //设置类型，指定为表单格式
            builder.setType(MultipartBody.FORM);
            //params携带的参数，遍历封装进去
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }
            //同名,多体渲染封装各个file
            for (File file : files) {
                // Every file shares the part name fileKey and the same mediaType, each under its
                // own file name.
                builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse(mediaType), file));
            }
            // Posted without the progress wrapper, so onProgress is not called for multi-file
            // uploads, and the map variant below is the same.
            requestBuilder.post(builder.build());
        }
    }

    private void buildMapFileMultipart() {
        if (fileMap != null) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            if (params != null) {
                for (String key : params.keySet()) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }
            for (String key : fileMap.keySet()) {
                // Each map key names its own part, while all files share one mediaType.
                builder.addFormDataPart(key, fileMap.get(key).getName(),
                        RequestBody.create(MediaType.parse(mediaType), fileMap.get(key)));
            }
            requestBuilder.post(builder.build());
        }
    }

    /**
     * 添加请求头
     */
    private void addHeaders() {
        if (headers != null) {
            for (String key : headers.keySet()) {
                // addHeader appends, so a name already present keeps both values rather than being
                // replaced.
                requestBuilder.addHeader(key, headers.get(key));
            }
        }
    }

    /**
     * 供外部调用，异步执行请求
     */
    void execute() {
        // OkHttp runs these callbacks on a worker thread, and CallBackUtil moves onSuccess and
        // onFailure to the main thread; with a null callBack the result is dropped.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callBack != null) {
                    callBack.dispatchFailure(call, e);
                }
            }

            //子线程中回调
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callBack != null) {
                    callBack.dispatchResponse(call, response);
                }
            }
        });
    }

    /**
     * 带进度的文件上传，ProgressRequestBody
     */
     private static class ProgressRequestBody extends RequestBody {
        /**
         * The real body; contentType and contentLength defer to it so the headers match the bytes
         * written.
         */
        private final RequestBody delegate;
        private CallBackUtil callBack;
        private BufferedSink bufferedSink;



        ProgressRequestBody(RequestBody delegate, CallBackUtil callBack) {
            this.delegate = delegate;
            this.callBack = callBack;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Wrapped anew on each write, so a body written again goes to the new sink.
            bufferedSink = Okio.buffer(wrapSink(sink));
            delegate.writeTo(bufferedSink);
            // Flushing pushes the last buffered bytes through the counting sink to the network
            // sink before writeTo returns; without it the tail would stay in the buffer.
            bufferedSink.flush();
        }

        private Sink wrapSink(BufferedSink sink) {
            return new ForwardingSink(sink) {
                long bytesWritten = 0L;
                long totalLength = 0L;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    if (totalLength == 0) {
                      // The total is read lazily on the first write, and a length of 0 is read
                      // again on every later write.
                      totalLength = contentLength();
                    }
                    bytesWritten += byteCount;

                    // progress is a fraction of the total, unlike the percent from
                    // CallBackFileProgress: 8192 of 32768 bytes gives 0.25. It is held in a final
                    // local so each posted update keeps its own value.
                    final float progress = bytesWritten * 1.0f / totalLength;
                    // Posting moves onProgress from the writing thread to the main thread, one
                    // message per write.
                    CallBackUtil.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onProgress(progress, totalLength);
                        }
                    });
                }
            };
        }
    }
}
