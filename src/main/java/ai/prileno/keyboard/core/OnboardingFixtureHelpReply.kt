/*
 * Supplies fixed reply text for onboarding fixture attempts. A template id is looked up in a map
 * of canned replies, and an unknown id falls back to one generic reply. Attempt ids that carry a
 * fixed prefix are recognised as fixture attempts. Reply text is split into typewriter chunks by
 * delegating to PresetReplyTypewriterPlan, so it follows the same grapheme rules as preset
 * replies.
 */
package ai.prileno.keyboard.core

/**
 * Canned replies used for onboarding fixture attempts.
 */
object OnboardingFixtureHelpReply {
    /**
     * An attempt id counts as a fixture attempt only when it starts with exactly this text; the
     * match is case-sensitive.
     */
    const val ATTEMPT_ID_PREFIX = "onboarding-fixture-"
    const val CANDIDATE_ID = "onboarding-fixture-candidate"
    const val FALLBACK_REPLY = "怎么会不在乎！刚才没顾上看手机，一看到你的消息就回了。别生气，今晚我找你，好好聊聊。"
    const val MODEL = "onboarding_fixture"
    const val SCHEMA_VERSION = 1

    /** Canned reply per template id. */
    val cannedReplies: Map<String, String> =
        mapOf(
            "flirty_tease" to "瞎说，我手机都快翻烂了，就等你消息呢😏",
            "humorous_teasing" to "冤枉啊，我这是怕你太忙没人打扰，特意来当那个贴心小闹钟的。",
            "crush_tips" to "哪有，我刚刚还在想你是不是在忙，没敢打扰你。",
            "late_night_chat" to "那你还舍得让我一个人偷偷想你这么久啊。",
            "meeting" to "冤枉啊，其实是刚忙完就想找你啦。",
            "cp_lines" to "因为我一直在等你找我，就像手机等充电，你一来我就满格了。",
            "polite_refusal" to "别生气，我这不是在嘛。",
            "sharp_tongue" to "这么喜欢主动，是怕我忘了你是谁吗？",
            "eng_humorous" to "这个 feedback 我收到了，关于 care 程度这个问题我们需要 clarify 一下，并不是 mode 切换了，只是刚才在 busy state，现在立刻给你补一个 high priority 的回应",
            "gentle_deescalation" to "让你有这种落差感，是我做得不够好。我不是不在乎，只是最近有点迟钝，以后我会更主动些，不让你总等着我。",
            "comfort" to "怎么会，别生气啦。刚才手头有点急事没看手机，让你久等了对不起😔",
            "goodjob" to "冤枉啊，我这不是怕打扰你嘛，其实手机一直攥手里等着你的消息呢，下次我肯定主动出击！",
            "apologize_sincerely" to "抱歉让你有这种感觉了，是我最近疏忽了。别生气，今晚好好补偿你？",
            "workplace_maneuvering" to "哎呀别气，刚才在忙工作没看手机。我哪敢不在乎你呀，快消消气。",
            "family_boundary_response" to "您别多想，我最近确实有点忙，没顾上主动联系。心里一直惦记着您呢，这就给您打电话。",
            "jiahao_jiaxinv2" to "这话说的，我平时时间成本摆在这，能秒回你已经是很给面子了。",
            "chuan_zi" to "这锅我不背，刚才在等系统刷新呢。",
            "glowing_terms" to "冤枉啊！我这是在攒大招憋个惊喜，既然被你识破了，那只能提前把满得溢出来的在乎都给你了！",
            "robot" to "系统错误：情感溢出。建议重启。",
            "crazy" to "啊啊啊我错了！这就把自己绑在火箭上发射到你面前，别生气了我给你表演一个原地爆炸助兴！！",
        )

    /**
     * Matches the template id exactly against the map keys; any id that is not a key gets text
     * identical to FALLBACK_REPLY.
     */
    fun reply(templateId: String): String =
        cannedReplies[templateId]
            ?: "怎么会不在乎！刚才没顾上看手机，一看到你的消息就回了。别生气，今晚我找你，好好聊聊。"

    /**
     * For example, "onboarding-fixture-7" returns true, while "x-onboarding-fixture-7" returns
     * false.
     */
    fun isFixtureAttemptId(attemptId: String): Boolean = attemptId.startsWith(ATTEMPT_ID_PREFIX)

    /** Grapheme-aware typewriter segments. */
    fun typewriterChunks(text: String): List<String> = PresetReplyTypewriterPlan.graphemeChunks(text)
}
