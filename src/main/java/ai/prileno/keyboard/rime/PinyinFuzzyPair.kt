/*
 * Lists confusable pinyin initial and final pairs, each with an underscore-joined raw string.
 */
package ai.prileno.keyboard.rime

enum class PinyinFuzzyPair(val rawValue: String) {
    ZZh("z_zh"),
    CCh("c_ch"),
    SSh("s_sh"),
    NL("n_l"),
    FH("f_h"),
    RL("r_l"),
    AnAng("an_ang"),
    EnEng("en_eng"),
    InIng("in_ing"),
    IanIang("ian_iang"),
    UanUang("uan_uang"),
}
