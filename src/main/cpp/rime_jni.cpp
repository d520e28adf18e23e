// JNI glue between the Chinese engine's Jni* classes (ai.prileno.keyboard.rime, exports listed in
// NativeRimeJniContract.kt) and librime 1.8.5. Strings cross as UTF-16 through NewString and
// GetStringChars, since modified UTF-8 cannot carry the dictionary's supplementary-plane hanzi.
// librime is a process singleton: one runtime, driven from the one bound owner thread.
#include <jni.h>
#include <rime_api.h>
#include <rime/context.h>
#include <rime/service.h>

#include <atomic>
#include <cstdint>
#include <cstdlib>
#include <cstring>
#include <filesystem>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

namespace {

constexpr int kBackSpace = 0xff08;
constexpr int kPageUp = 0xff55;
constexpr int kPageDown = 0xff56;
constexpr int kF13 = 0xffca;

RimeApi* librime() {
  static RimeApi* api = rime_get_api();
  return api;
}

std::mutex owner_mutex;
bool owner_bound = false;
std::thread::id owner_thread;

bool on_owner_thread() {
  std::lock_guard<std::mutex> lock(owner_mutex);
  return owner_bound && owner_thread == std::this_thread::get_id();
}

// Touched only on the owner thread.
bool setup_done = false;
bool exit_hook_registered = false;
bool runtime_active = false;
std::string active_identity;
std::string traits_strings[6];
std::atomic<int> deploy_outcome{0};

void on_notification(void*, RimeSessionId, const char* type, const char* value) {
  if (std::strcmp(type, "deploy") != 0) return;
  if (std::strcmp(value, "success") == 0) deploy_outcome = 1;
  if (std::strcmp(value, "failure") == 0) deploy_outcome = -1;
}

// A full maintenance run (workspace_update for every listed schema), waited for; true when
// librime reports the deploy as a success.
bool run_deploy() {
  deploy_outcome = 0;
  if (!librime()->start_maintenance(True)) return false;
  librime()->join_maintenance_thread();
  return deploy_outcome == 1;
}

void append_utf8(std::string& out, uint32_t c) {
  if (c < 0x80) {
    out += static_cast<char>(c);
  } else if (c < 0x800) {
    out += static_cast<char>(0xC0 | (c >> 6));
    out += static_cast<char>(0x80 | (c & 0x3F));
  } else if (c < 0x10000) {
    out += static_cast<char>(0xE0 | (c >> 12));
    out += static_cast<char>(0x80 | ((c >> 6) & 0x3F));
    out += static_cast<char>(0x80 | (c & 0x3F));
  } else {
    out += static_cast<char>(0xF0 | (c >> 18));
    out += static_cast<char>(0x80 | ((c >> 12) & 0x3F));
    out += static_cast<char>(0x80 | ((c >> 6) & 0x3F));
    out += static_cast<char>(0x80 | (c & 0x3F));
  }
}

std::string to_utf8(JNIEnv* env, jstring value) {
  std::string out;
  if (value == nullptr) return out;
  const jsize length = env->GetStringLength(value);
  const jchar* chars = env->GetStringChars(value, nullptr);
  for (jsize i = 0; i < length; ++i) {
    uint32_t c = chars[i];
    if (c >= 0xD800 && c <= 0xDBFF && i + 1 < length && chars[i + 1] >= 0xDC00 &&
        chars[i + 1] <= 0xDFFF) {
      c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
    } else if (c >= 0xD800 && c <= 0xDFFF) {
      c = 0xFFFD;
    }
    append_utf8(out, c);
  }
  env->ReleaseStringChars(value, chars);
  return out;
}

jstring to_jstring(JNIEnv* env, const std::string& utf8) {
  std::vector<jchar> out;
  out.reserve(utf8.size());
  const auto* bytes = reinterpret_cast<const unsigned char*>(utf8.data());
  const size_t size = utf8.size();
  for (size_t i = 0; i < size;) {
    const unsigned char lead = bytes[i];
    const int extra = lead < 0x80 ? 0 : lead >= 0xF0 ? 3 : lead >= 0xE0 ? 2 : lead >= 0xC0 ? 1 : -1;
    uint32_t c = extra == 0 ? lead : extra == 1 ? lead & 0x1F : extra == 2 ? lead & 0x0F : lead & 0x07;
    bool valid = extra >= 0 && i + extra < size;
    for (int k = 1; valid && k <= extra; ++k) {
      valid = (bytes[i + k] & 0xC0) == 0x80;
      c = (c << 6) | (bytes[i + k] & 0x3F);
    }
    if (!valid || c > 0x10FFFF) {
      out.push_back(0xFFFD);
      ++i;
      continue;
    }
    i += extra + 1;
    if (c >= 0x10000) {
      c -= 0x10000;
      out.push_back(static_cast<jchar>(0xD800 + (c >> 10)));
      out.push_back(static_cast<jchar>(0xDC00 + (c & 0x3FF)));
    } else {
      out.push_back(static_cast<jchar>(c));
    }
  }
  return env->NewString(out.data(), static_cast<jsize>(out.size()));
}

jobjectArray to_array(JNIEnv* env, const std::vector<std::string>& items) {
  jclass string_class = env->FindClass("java/lang/String");
  jobjectArray array = env->NewObjectArray(static_cast<jsize>(items.size()), string_class, nullptr);
  for (size_t i = 0; i < items.size(); ++i) {
    jstring item = to_jstring(env, items[i]);
    env->SetObjectArrayElement(array, static_cast<jsize>(i), item);
    env->DeleteLocalRef(item);
  }
  return array;
}

std::string text_or_empty(const char* value) { return value ? value : ""; }

bool session_ready(RimeSessionId id) {
  return on_owner_thread() && runtime_active && id != 0 && librime()->find_session(id);
}

// A schema counts only when its deployed config names it, so a missing schema gives no session.
bool schema_deployed(const std::string& schema_id) {
  RimeConfig config = {nullptr};
  if (!librime()->schema_open(schema_id.c_str(), &config)) return false;
  const char* deployed_id = librime()->config_get_cstring(&config, "schema/schema_id");
  const bool deployed = deployed_id != nullptr && schema_id == deployed_id;
  librime()->config_close(&config);
  return deployed;
}

std::string candidate_row(int index, const RimeCandidate& candidate) {
  return std::to_string(index) + "\t" + text_or_empty(candidate.text) + "\t" +
         text_or_empty(candidate.comment);
}

}  // namespace

extern "C" {

// Wire: [code, identity]. 1 initial activation, 0 initial failure (empty identity), 3 maintained
// redeploy of the active runtime, 2 its failure, -1 unavailable (not called on the owner thread).
JNIEXPORT jobjectArray JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeRuntimeApi_nativeDeployRuntime(
    JNIEnv* env, jobject, jstring shared_data_dir, jstring user_data_dir, jstring prebuilt_data_dir,
    jstring staging_dir, jstring log_dir, jstring distribution_version, jstring runtime_identity) {
  if (!on_owner_thread()) return to_array(env, {"-1", ""});
  const std::string identity = to_utf8(env, runtime_identity);
  if (runtime_active && identity == active_identity) {
    // The user patch was rewritten before this call: sessions of the old configuration go first,
    // then the configs built from the old patch, which librime would keep after a rewrite within
    // the same second (it compares source times to the second).
    librime()->cleanup_all_sessions();
    std::error_code ignored;
    for (const auto& built : std::filesystem::directory_iterator(traits_strings[3], ignored)) {
      if (built.path().extension() == ".yaml") std::filesystem::remove(built.path(), ignored);
    }
    return to_array(env, {run_deploy() ? "3" : "2", identity});
  }
  if (runtime_active) {
    librime()->finalize();
    runtime_active = false;
    active_identity.clear();
  }
  const jstring values[] = {shared_data_dir, user_data_dir, prebuilt_data_dir,
                            staging_dir, log_dir, distribution_version};
  for (int i = 0; i < 6; ++i) traits_strings[i] = to_utf8(env, values[i]);
  RIME_STRUCT(RimeTraits, traits);
  traits.shared_data_dir = traits_strings[0].c_str();
  traits.user_data_dir = traits_strings[1].c_str();
  traits.prebuilt_data_dir = traits_strings[2].c_str();
  traits.staging_dir = traits_strings[3].c_str();
  traits.log_dir = traits_strings[4].c_str();
  traits.distribution_version = traits_strings[5].c_str();
  traits.app_name = "rime.jni";
  traits.min_log_level = 2;
  if (!setup_done) {
    // Sets up glog, which must happen once per process.
    librime()->setup(&traits);
    setup_done = true;
  }
  librime()->set_notification_handler(on_notification, nullptr);
  librime()->initialize(&traits);
  if (!exit_hook_registered) {
    // Registered after librime's first initialize, so it runs before the static objects made
    // there are destroyed: sessions still open at exit are closed while librime is whole.
    std::atexit([] {
      if (runtime_active) librime()->finalize();
    });
    exit_hook_registered = true;
  }
  if (!run_deploy()) {
    librime()->finalize();
    return to_array(env, {"0", ""});
  }
  runtime_active = true;
  active_identity = identity;
  return to_array(env, {"1", identity});
}

JNIEXPORT jboolean JNICALL
Java_ai_prileno_keyboard_rime_JniNativeRimeOwnerThreadApi_nativeBindOwnerThread(JNIEnv*, jobject) {
  std::lock_guard<std::mutex> lock(owner_mutex);
  if (owner_bound && owner_thread != std::this_thread::get_id()) return JNI_FALSE;
  owner_bound = true;
  owner_thread = std::this_thread::get_id();
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_ai_prileno_keyboard_rime_JniNativeRimeOwnerThreadApi_nativeReleaseOwnerThread(JNIEnv*, jobject) {
  std::lock_guard<std::mutex> lock(owner_mutex);
  if (!owner_bound || owner_thread != std::this_thread::get_id()) return JNI_FALSE;
  owner_bound = false;
  return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeCreateSession(
    JNIEnv* env, jobject, jstring runtime_identity, jstring schema) {
  if (!on_owner_thread() || !runtime_active || to_utf8(env, runtime_identity) != active_identity) {
    return 0;
  }
  const std::string schema_id = to_utf8(env, schema);
  if (!schema_deployed(schema_id)) return 0;
  const RimeSessionId id = librime()->create_session();
  if (id == 0) return 0;
  if (!librime()->select_schema(id, schema_id.c_str())) {
    librime()->destroy_session(id);
    return 0;
  }
  return static_cast<jlong>(id);
}

JNIEXPORT void JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeCloseSession(
    JNIEnv*, jobject, jlong session_id) {
  if (session_ready(session_id)) librime()->destroy_session(session_id);
}

// Fields 0-10: preedit, preedit caret (UTF-8 bytes), raw input, raw caret (bytes), commit text
// preview, composing, page size, page number, last page, highlighted index, select keys; then
// one "index\ttext\tcomment" row per candidate of the page. Empty when there is no session.
JNIEXPORT jobjectArray JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeContext(
    JNIEnv* env, jobject, jlong session_id) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return to_array(env, {});
  RIME_STRUCT(RimeContext, context);
  if (!librime()->get_context(id, &context)) return to_array(env, {});
  RIME_STRUCT(RimeStatus, status);
  bool composing = false;
  if (librime()->get_status(id, &status)) {
    composing = status.is_composing;
    librime()->free_status(&status);
  }
  const RimeMenu& menu = context.menu;
  const bool has_candidates = menu.num_candidates > 0;
  std::vector<std::string> fields = {
      text_or_empty(context.composition.preedit),
      std::to_string(context.composition.preedit ? context.composition.cursor_pos : 0),
      text_or_empty(librime()->get_input(id)),
      std::to_string(librime()->get_caret_pos(id)),
      text_or_empty(context.commit_text_preview),
      composing ? "1" : "0",
      std::to_string(menu.page_size),
      std::to_string(menu.page_no),
      !has_candidates || menu.is_last_page ? "1" : "0",
      std::to_string(has_candidates ? menu.highlighted_candidate_index : -1),
      text_or_empty(menu.select_keys),
  };
  for (int i = 0; i < menu.num_candidates; ++i) fields.push_back(candidate_row(i, menu.candidates[i]));
  librime()->free_context(&context);
  return to_array(env, fields);
}

JNIEXPORT jobjectArray JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeCandidateList(
    JNIEnv* env, jobject, jlong session_id, jint from_index, jint limit) {
  const RimeSessionId id = session_id;
  std::vector<std::string> rows;
  if (!session_ready(id) || from_index < 0 || limit <= 0) return to_array(env, rows);
  RimeCandidateListIterator iterator = {nullptr};
  if (librime()->candidate_list_from_index(id, &iterator, from_index)) {
    while (static_cast<jint>(rows.size()) < limit && librime()->candidate_list_next(&iterator)) {
      rows.push_back(candidate_row(iterator.index, iterator.candidate));
    }
    librime()->candidate_list_end(&iterator);
  }
  return to_array(env, rows);
}

// librime 1.8.5 has no page call: Page_Up and Page_Down go to its selector.
JNIEXPORT jint JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeChangeCandidatePage(
    JNIEnv*, jobject, jlong session_id, jboolean backward) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return -1;
  return librime()->process_key(id, backward ? kPageUp : kPageDown, 0) ? 1 : 0;
}

JNIEXPORT jint JNICALL
Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSelectCandidateOnCurrentPage(
    JNIEnv*, jobject, jlong session_id, jint index) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return -1;
  return index >= 0 && librime()->select_candidate_on_current_page(id, index) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSelectCandidate(
    JNIEnv*, jobject, jlong session_id, jint index) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return -1;
  return index >= 0 && librime()->select_candidate(id, index) ? 1 : 0;
}

// librime 1.8.5 has no call to set the input: the session's context takes it whole, caret at end.
JNIEXPORT jint JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSetInput(
    JNIEnv* env, jobject, jlong session_id, jstring input) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return -1;
  rime::an<rime::Session> session = rime::Service::instance().GetSession(id);
  rime::Context* context = session ? session->context() : nullptr;
  if (context == nullptr) return -1;
  const std::string value = to_utf8(env, input);
  context->Clear();
  context->set_input(value);
  return context->input() == value && context->caret_pos() == value.size() ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeSetRawCaret(
    JNIEnv*, jobject, jlong session_id, jint caret) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return -1;
  const std::string input = text_or_empty(librime()->get_input(id));
  const size_t position = static_cast<size_t>(caret);
  if (caret < 0 || position > input.size() ||
      (position < input.size() && (static_cast<unsigned char>(input[position]) & 0xC0) == 0x80)) {
    return 0;
  }
  librime()->set_caret_pos(id, position);
  return librime()->get_caret_pos(id) == position ? 1 : 0;
}

JNIEXPORT void JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeClearComposition(
    JNIEnv*, jobject, jlong session_id) {
  if (session_ready(session_id)) librime()->clear_composition(session_id);
}

// F13 is bound to agent_revert_once, an editor action stock librime 1.8.5 does not have: it is
// sent on as BackSpace, which express_editor binds to its revert (reopen the last selection, or
// drop the last input character).
JNIEXPORT jint JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeProcessKey(
    JNIEnv*, jobject, jlong session_id, jint key, jint mask) {
  const RimeSessionId id = session_id;
  if (!session_ready(id)) return -1;
  const int keycode = key == kF13 && mask == 0 ? kBackSpace : key;
  return librime()->process_key(id, keycode, mask) ? 1 : 0;
}

JNIEXPORT jstring JNICALL Java_ai_prileno_keyboard_rime_JniNativeRimeSessionApi_nativeConsumeCommitText(
    JNIEnv* env, jobject, jlong session_id) {
  const RimeSessionId id = session_id;
  std::string text;
  RIME_STRUCT(RimeCommit, commit);
  if (session_ready(id) && librime()->get_commit(id, &commit)) {
    text = text_or_empty(commit.text);
    librime()->free_commit(&commit);
  }
  return to_jstring(env, text);
}

}  // extern "C"
