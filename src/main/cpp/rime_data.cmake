# Assembles assets/RimeSharedSupport, the shared data of the Chinese engine, as a CMake script:
#   cmake -DOWN_DIR=<src/main/assets/RimeSharedSupport> -DOUT_DIR=<merged assets>/RimeSharedSupport -P rime_data.cmake
# Debian's rime-data-pinyin-simp and rime-prelude (in RIME_DATA_DIR, /usr/share/rime-data) give the
# schema, dictionary and presets; OWN_DIR holds the project's own files. Then it writes
# agent_rime_bundle.manifest.json: each file's path, sha256 and size, which RimeAssetInstaller verifies.
cmake_minimum_required(VERSION 3.18)

if(NOT RIME_DATA_DIR)
  set(RIME_DATA_DIR /usr/share/rime-data)
endif()
set(debian_files pinyin_simp.schema.yaml pinyin_simp.dict.yaml key_bindings.yaml punctuation.yaml symbols.yaml)

file(REMOVE_RECURSE "${OUT_DIR}")
foreach(name IN LISTS debian_files)
  if(NOT EXISTS "${RIME_DATA_DIR}/${name}")
    message(FATAL_ERROR "${RIME_DATA_DIR}/${name} is missing: install rime-data-pinyin-simp and rime-prelude")
  endif()
  file(COPY "${RIME_DATA_DIR}/${name}" DESTINATION "${OUT_DIR}")
endforeach()
file(COPY "${OWN_DIR}/" DESTINATION "${OUT_DIR}")

function(package_version package out)
  execute_process(COMMAND dpkg-query -W -f=\${Version} ${package}
    OUTPUT_VARIABLE version RESULT_VARIABLE result)
  if(NOT result EQUAL 0)
    message(FATAL_ERROR "package ${package} is not installed")
  endif()
  set(${out} "${package} ${version}" PARENT_SCOPE)
endfunction()
package_version(librime-dev librime_ref)
package_version(rime-data-pinyin-simp pinyin_simp_ref)

file(GLOB_RECURSE paths RELATIVE "${OUT_DIR}" "${OUT_DIR}/*")
list(SORT paths)
set(entries "")
foreach(path IN LISTS paths)
  file(SHA256 "${OUT_DIR}/${path}" sha256)
  file(SIZE "${OUT_DIR}/${path}" size)
  list(APPEND entries "    {\"path\": \"${path}\", \"sha256\": \"${sha256}\", \"byteSize\": ${size}}")
endforeach()
list(JOIN entries ",\n" files)
file(WRITE "${OUT_DIR}/agent_rime_bundle.manifest.json" "{
  \"schemaVersion\": 1,
  \"files\": [
${files}
  ],
  \"librimeRef\": \"${librime_ref}\",
  \"rimePinyinSimpRef\": \"${pinyin_simp_ref}\",
  \"schema\": \"pinyin_simp\",
  \"generation\": 0
}
")
